/*
 * UnsupportedOperationException subtype with an optional, settable ErrorCode that writes a warn
 * entry on construction. Constructors given a cause log that cause as the throwable; the others
 * log this exception.
 */
package com.velremex.util;

import com.velremex.log.Log;

public class AppUnsupportedOperationException extends UnsupportedOperationException {

    private static final Log log = Log.getLogger(AppIOException.class);
    private ErrorCode errorCode;

    public AppUnsupportedOperationException() {
        log.warn("AppUnsupportedOperationException", this);
    }

    public AppUnsupportedOperationException(String message) {
        super(message);
        log.warn(message, this);
    }

    public AppUnsupportedOperationException(String message, Throwable cause) {
        super(message, cause);
        log.warn(message, cause);
    }

    public AppUnsupportedOperationException(Throwable cause) {
        super(cause);
        log.warn("AppUnsupportedOperationException. Cause:", cause);
    }

    public AppUnsupportedOperationException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
        // Logs a fixed label instead of the message argument, though the message is still kept on
        // the exception.
        log.warn("AppUnsupportedOperationException", this);
    }

    public AppUnsupportedOperationException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        log.warn(message, cause);
    }

    public AppUnsupportedOperationException(ErrorCode errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
        log.warn("AppUnsupportedOperationException. Cause:", cause);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Setting the code after construction writes no log entry.
     */
    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
