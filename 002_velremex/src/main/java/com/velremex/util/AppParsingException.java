/*
 * Unchecked exception that carries an optional, replaceable ErrorCode and writes a warn entry as
 * it is constructed. Constructors that take a cause log that cause; the rest log this exception.
 */
package com.velremex.util;

import com.velremex.log.Log;

public class AppParsingException  extends RuntimeException {

    private static final Log log = Log.getLogger(AppParsingException.class);
    private ErrorCode errorCode;

    public AppParsingException() {
        log.warn("AppParsingException", this);
    }

    public AppParsingException(String message) {
        super(message);
        log.warn(message, this);
    }

    public AppParsingException(String message, Throwable cause) {
        super(message, cause);
        // The cause, not this exception, is passed as the throwable, so the logged stack trace is
        // the cause's.
        log.warn(message, cause);
    }

    public AppParsingException(Throwable cause) {
        super(cause);
        log.warn("AppParsingException. Cause:", cause);
    }
    
    public AppParsingException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
        // Logs a fixed label instead of the message argument.
        log.warn("AppParsingException", this);        
    }
    
    public AppParsingException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        log.warn(message, cause);
    }

    public AppParsingException(ErrorCode errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
        log.warn("AppParsingException. Cause:", cause);
    }    
    
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Changing the code later writes no new log entry.
     */
    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
