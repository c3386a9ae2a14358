package com.velremex.crypto;

import com.velremex.log.Log;

/**
 * The {@code CryptoException} class represents <em>generic</em> exception
 * that occurred during the cryptographic
 * operation. Every instance is logged when it is created.
 */
public class CryptoException extends RuntimeException {
    private static final Log log = Log.getSecureLogger(CryptoException.class);

    public CryptoException() {
        // Passing this logs the stack trace at construction, so an instance is logged even if it
        // is caught or never thrown.
        log.warn("CryptoException", this);
    }

    public CryptoException(String message) {
        super(message);
        log.warn(message, this);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
        log.warn(message, this);
    }

    public CryptoException(Throwable cause) {
        super(cause);
        log.warn("CryptoException. Cause:", this);
    }

    /**
     * With writableStackTrace false, the logged entry carries no stack frames.
     */
    public CryptoException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
        log.warn(message, this);
    }
}
