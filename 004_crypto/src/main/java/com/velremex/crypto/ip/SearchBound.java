package com.velremex.crypto.ip;

/**
 * The lower and upper tangled values that enclose every tangled form of one clear value.
 */
public class SearchBound<T> {

    private final T lower;
    private final T upper;

    public SearchBound(T lower, T upper) {
        this.lower = lower;
        this.upper = upper;
    }

    public T getLower() {
        return lower;
    }

    public T getUpper() {
        return upper;
    }
}
