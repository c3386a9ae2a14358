/*
 * Queries for FIPS mode, error state, its error code and readiness.
 */
package com.velremex.crypto.alg.aes;

public interface FipsModeIndicator {
    boolean isFipsMode();

    boolean isErrorState();

    String errorCode();

    boolean isReady();

}
