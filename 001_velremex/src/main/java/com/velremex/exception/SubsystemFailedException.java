/*
 * Signals a subsystem failure and logs a warning while the exception is being constructed, so
 * there is no need to log it again where it is caught. It can carry a com.velremex.util.ErrorCode,
 * which stays null for constructors that take none.
 */
package com.velremex.exception;

import com.velremex.log.Log;
import com.velremex.util.AppStateException;
import com.velremex.util.ErrorCode;

public class SubsystemFailedException extends AppStateException {
    private static final Log log = Log.getLogger(SubsystemFailedException.class);

    private ErrorCode errorCode;

    public SubsystemFailedException(){
        // Passing this as the throwable makes the log show this exception's own stack trace.
        log.warn("SubsystemFailedException", this);
    }

    public SubsystemFailedException(String message){
        super(message);
        log.warn(message, this);
    }

    public SubsystemFailedException(String message, Throwable cause){
        super(message, cause);
        // Constructors given a cause log the cause, so the logged trace is the cause's and not
        // this wrapper's.
        log.warn(message, cause);
    }


    public SubsystemFailedException(Throwable cause){
        super(cause);
        log.warn("SubsystemFailedException. Cause:", cause);
    }



    public SubsystemFailedException(ErrorCode errorCode, String message){
        super(message);
        this.errorCode = errorCode;
        log.warn(message, this);
    }

    public SubsystemFailedException(ErrorCode errorCode, String message, Throwable cause){
        super(message, cause);
        this.errorCode = errorCode;
        log.warn(message, cause);
    }


    public SubsystemFailedException(ErrorCode errorCode, Throwable cause){
        super(cause);
        this.errorCode = errorCode;
        log.warn("SubsystemFailedException. Cause:", cause);
    }



    /**
     * Passing true builds the exception without logging anything.
     */
    public SubsystemFailedException(Throwable cause, boolean skipLogging){
        super(cause);
        if(!skipLogging){
            log.warn("SubsystemFailedException. Cause:", this);
        }
    }


    /**
     * Returns null unless an ErrorCode-taking constructor was used.
     */
    @Override
    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
