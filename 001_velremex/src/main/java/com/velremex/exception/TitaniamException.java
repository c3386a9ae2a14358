package com.velremex.exception;

import org.springframework.http.HttpStatus;

/**
 * Unchecked. AppExceptionHandler answers with the status, or by the error code, which stays null
 * when the HttpStatus constructor is used.
 */
public class TitaniamException extends RuntimeException {

    private ErrorCode errorCode;

    private HttpStatus status;

    public TitaniamException(String message, Throwable cause, HttpStatus status) {
        super(message, cause);
        this.status = status;
    }

    public TitaniamException(String message, ErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public HttpStatus getStatus() {
        return status;
    }
}
