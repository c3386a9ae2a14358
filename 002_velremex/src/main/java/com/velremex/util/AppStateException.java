/*
 * IllegalStateException subtype that writes a warn entry on construction and can carry an
 * ErrorCode, fixed at construction since there is no setter. Message-only and
 * ErrorCode-with-message constructors log this exception, while constructors taking a cause log
 * the cause as the throwable. AppConstants throws it for unresolved settings, and
 * VersionMismatchException extends it.
 */
package com.velremex.util;

import com.velremex.log.Log;

public class AppStateException extends IllegalStateException {

    private static final Log log = Log.getLogger(AppStateException.class);
    private ErrorCode errorCode;

    public AppStateException() {
        log.warn("AppStateException", this);
    }

    public AppStateException(String message) {
        super(message);
        log.warn(message, this);
    }

    public AppStateException(String message, Throwable cause) {
        super(message, cause);
        // The cause is logged as the throwable, so this exception's own stack trace is not
        // recorded.
        log.warn(message, cause);
    }

    public AppStateException(Throwable cause) {
        super(cause);
        log.warn("AppStateException. Cause:", cause);
    }

    public AppStateException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
        log.warn(message, this);
    }

    public AppStateException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        log.warn(message, cause);
    }

    public AppStateException(ErrorCode errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
        log.warn("AppStateException. Cause:", cause);
    }

    /**
     * Unlike the plain cause constructor, this logs this exception rather than the cause, and true
     * skips the entry entirely.
     */
    public AppStateException(Throwable cause, boolean skipLogging) {
        super(cause);
        if (!skipLogging) {
            log.warn("AppStateException. Cause:", this);
        }
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
