/*
 * Catches every exception that escapes a controller, logs it and returns a plain-text body of
 * '[Error] ' plus the message, with the status chosen from the exception.
 */
package com.velremex.web;

import com.velremex.exception.ErrorCode;
import com.velremex.exception.TitaniamException;
import com.velremex.log.Log;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@ControllerAdvice
public class AppExceptionHandler {

    private static final Log log = Log.getLogger(AppExceptionHandler.class);

    /**
     * Status defaults to 500; a TitaniamException with DELETED_SCHEMA becomes 404 even if it
     * carries its own status, otherwise its non-null status is used, so the controllers'
     * BAD_REQUEST wraps come out as 400. A null message prints as '[Error] null'.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<Object> exception(Exception throwable) {
        log.error(throwable);
        HttpStatus errorStatus = HttpStatus.INTERNAL_SERVER_ERROR;
        if(throwable instanceof TitaniamException) {
            TitaniamException exception = (TitaniamException) throwable;
            ErrorCode errorCode = exception.getErrorCode();
            if(ErrorCode.DELETED_SCHEMA.equals(errorCode)) {
                errorStatus = HttpStatus.NOT_FOUND;
            } else if (exception.getStatus() != null) {
                errorStatus = exception.getStatus();
            }
        }


        // Plain text, so no client renders the caller's text in the message as markup.
        return ResponseEntity.status(errorStatus).contentType(MediaType.TEXT_PLAIN).body("[Error] "+throwable.getMessage());
    }
}
