package com.velremex.exception;

import org.springframework.http.HttpStatus;

/**
 * Unchecked. AppExceptionHandler reads only the error code, which stays null when the
 * HttpStatus constructor is used.
 */
public class TitaniamException extends RuntimeException {

    private ErrorCode errorCode;

    /**
     * The status is not kept; nothing reads it.
     */
    public TitaniamException(String message, Throwable cause, HttpStatus status) {
        super(message, cause);
    }

    public TitaniamException(String message, ErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
