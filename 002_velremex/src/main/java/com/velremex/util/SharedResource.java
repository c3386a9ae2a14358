package com.velremex.util;

/**
 * Represents a shared resource
 */
public interface SharedResource<T> extends AutoCloseable {

    /**
     * @return true if the resource is currently in use
     */
    boolean isInUse();

    /**
     * Mark the resource as 'in-use'
     */
    void markInUse();

    T key();

    interface Factory {

        /**
         * Returns a raw SharedResource, so the type argument goes unchecked.
         */
        SharedResource createInstance();
    }
}
