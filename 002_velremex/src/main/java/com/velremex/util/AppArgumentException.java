/*
 * IllegalArgumentException subtype that writes a warn log entry from its constructor and may carry
 * an ErrorCode. It passes the exception itself as the throwable, so the stack trace is recorded.
 * The code is fixed at construction, since there is no setter, and one constructor can suppress
 * the log entry.
 */
package com.velremex.util;

import com.velremex.log.Log;

public class AppArgumentException extends IllegalArgumentException {

    private static final Log log = Log.getLogger(AppArgumentException.class);
    /**
     * Stays null for constructors that take no ErrorCode.
     */
    private ErrorCode errorCode;
    
    public AppArgumentException() {
        // Logging happens during construction, so an instance logs even if it is never thrown.
        log.warn("AppArgumentException", this);
    }

    public AppArgumentException(String message) {
        super(message);
        log.warn(message, this);
    }

    public AppArgumentException(String message, Throwable cause) {
        super(message, cause);
        log.warn(message, this);
    }

    public AppArgumentException(Throwable cause) {
        super(cause);
        log.warn("AppArgumentException Cause:", this);
    }

    public AppArgumentException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
        log.warn(message, this);
    }

    public AppArgumentException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        log.warn(message, this);
    }

    public AppArgumentException(ErrorCode errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
        log.warn("AppArgumentException Cause:", this);
    }

    /**
     * Passing true suppresses the warn entry; FileLocation passes false.
     */
    public AppArgumentException(Throwable cause, boolean skipLogging) {
        super(cause);
        if (!skipLogging) {
            log.warn("AppArgumentException. Cause:", this);
        }
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
