package com.velremex.crypto;

/**
 * This interface provides access to the results of CryptoEngine methods
 *
 * @param <T> type associated with return values
 * @param <S> type of shuffled data
 */
public interface CryptoResult<T, S> {
    /**
     * Returns encrypted or tangled forward transformed value
     *
     * @return T
     */
    T getForward();

    /**
     * Returns shuffled value.
     *
     * @return S
     */
    S getShuffled();

    /**
     * Returns encrypted or tangled reverse transformed value
     *
     * @return T
     */
    T getReverse();
}
