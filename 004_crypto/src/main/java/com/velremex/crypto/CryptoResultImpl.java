package com.velremex.crypto;

/**
 * Default implementation of {@link CryptoResult}.
 *
 * @param <T> type associated with return values
 * @param <S> type of shuffled data
 */
public class CryptoResultImpl<T, S> implements CryptoResult<T, S> {
    private final T forward;
    private final S shuffled;
    private final T reverse;

    /**
     * Stores the three values as given, without null checks; the fields are final, so a result's
     * references never change after construction.
     */
    public CryptoResultImpl(T forward, S shuffled, T reverse) {
        this.forward = forward;
        this.shuffled = shuffled;
        this.reverse = reverse;
    }

    @Override
    public T getForward() {
        return forward;
    }

    @Override
    public S getShuffled() {
        return shuffled;
    }

    @Override
    public T getReverse() {
        return reverse;
    }

    @Override
    public String toString() {
        return "CryptoResult{" +
                "forward='" + forward + '\'' +
                ", shuffled='" + shuffled + '\'' +
                ", reverse='" + reverse + '\'' +
                '}';
    }
}
