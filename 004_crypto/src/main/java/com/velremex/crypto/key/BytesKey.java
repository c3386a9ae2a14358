package com.velremex.crypto.key;

import com.velremex.crypto.Zeroizable;

import java.io.Serializable;
import java.util.Arrays;

/**
 * byte array backed secure key.
 * <br>
 * sensitive data is zeroized if the method is invoked.
 */
public class BytesKey implements  Serializable, Key, Zeroizable, AutoCloseable {
    private final byte[] seed;
    private final long hash;

    public BytesKey(byte[] seed) {
        // make defensive copy as we are rewriting the data
        this.seed = Arrays.copyOf(seed, seed.length);
        this.hash = hashSeed(seed);
    }

    @Override
    public byte[] value() {
        return seed;
    }

    @Override
    public long seed() {
        return hash;
    }

    @Override
    public long seed(long upperBound) {
        return upperBound > hash && hash != 0 ? upperBound % hash : hash % upperBound;
    }


    @Override
    public int size() {
        return seed.length;
    }

    private long hashSeed(byte[] input) {
        // hashing ops copied from Arrays class as seed requires long hash output
        long hash = 1;

        for (byte b : input) {
            long element = b;
            int elementHash = (int)(element ^ (element >>> 32));
            hash = 31 * hash + elementHash;
        }
        return hash;
    }

    @Override
    @SuppressWarnings("all")
    public boolean equals(Object obj) {
        if (this == obj){
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        BytesKey bytesKey = (BytesKey) obj;
        return Arrays.equals(seed, bytesKey.seed);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(seed);
    }

    /**
     * zero out the key value
     */
    @Override
    public void zeroize() {
        Arrays.fill(seed, (byte) 0);
    }

    @Override
    public void close() {
        zeroize();
    }
}
