/*
 * Unchecked error that carries an ErrorCode. It is thrown from the rewrite and binding steps, so
 * it can leave visitor methods without being declared.
 */
package com.velremex.sql;

public class SqlParseException extends RuntimeException {
    private ErrorCode errorCode;

    public SqlParseException(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public SqlParseException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public SqlParseException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public SqlParseException(ErrorCode errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    /**
     * This constructor sets no error code, so getErrorCode returns null for exceptions built with
     * it.
     */
    public SqlParseException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
