/*
 * IOException subtype that carries an optional, settable ErrorCode and writes a warn log entry
 * when constructed. Constructors given a cause log the cause as the throwable, so the recorded
 * stack trace is the underlying error's, not this exception's. The others log this exception. With
 * an ErrorCode but no cause, the fixed text "AppIOException" is logged instead of the message
 * argument.
 */
package com.velremex.util;

import com.velremex.log.Log;

import java.io.IOException;

public class AppIOException extends IOException {

    private static final Log log = Log.getLogger(AppIOException.class);
    private ErrorCode errorCode;

    public AppIOException() {
        log.warn("AppIOException", this);
    }

    public AppIOException(String message) {
        super(message);
        log.warn(message, this);
    }

    public AppIOException(String message, Throwable cause) {
        super(message, cause);
        log.warn(message, cause);
    }

    public AppIOException(Throwable cause) {
        super(cause);
        log.warn("AppIOException. Cause:", cause);
    }
    
    public AppIOException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
        log.warn("AppIOException", this);        
    }
    
    public AppIOException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        log.warn(message, cause);
    }

    public AppIOException(ErrorCode errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
        log.warn("AppIOException. Cause:", cause);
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
