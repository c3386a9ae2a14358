package com.velremex.crypto.ip;

import java.math.BigInteger;

/**
 * A tangled IPv6 address: each 64-bit half of the address tangled on its own.
 */
public class CryptoIPv6 {

    private final BigInteger lower;
    private final BigInteger upper;

    public CryptoIPv6(BigInteger lower, BigInteger upper) {
        this.lower = lower;
        this.upper = upper;
    }

    public BigInteger getLower() {
        return lower;
    }

    public BigInteger getUpper() {
        return upper;
    }

    public boolean isValid() {
        return lower != null && upper != null;
    }
}
