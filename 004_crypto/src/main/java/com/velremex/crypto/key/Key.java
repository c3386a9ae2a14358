/*
 * Exposes a key's bytes, its size and seed values, optionally bounded.
 */
package com.velremex.crypto.key;

public interface Key {
    long seed();

    long seed(long upperBound);

    byte[] value();

    int size();
}
