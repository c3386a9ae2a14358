/*
 * Declares keyed transforms of ints, longs and IP addresses into wider types (int to long, long to
 * BigInteger), search bounds for each value, byte shuffling, and a Base64 string form for whole
 * addresses.
 */
package com.velremex.crypto.ip;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public interface IPCryptoEngine {

    long tangleIPv4(Inet4Address inet4Address);
    long tangleInteger(int integer);
    int untangleInteger(long tangled);
    SearchBound<Long> searchBoundsInteger(int integer);

    BigInteger tangleLong(long longValue);
    long untangleLong(BigInteger tangled);
    SearchBound<BigInteger> searchBoundsLong(long longValue);

    Inet4Address untangleIPv4(long tangled);
    SearchBound<Long> searchBoundsIPv4(Inet4Address inet4Address);
    SearchBound<SearchBound<BigInteger>> searchBoundsIPv6(Inet6Address inet6Address);

    CryptoIPv6 tangleIPv6(Inet6Address address);
    Inet6Address untangleIPv6(CryptoIPv6 tangled);

    byte[] shuffle(byte[] orig);

    byte[] deShuffle(byte[] shuffled);

    byte[] shuffleLong(long originalLong);

    long deShuffleLong(byte[] shuffled);

    static IPCryptoEngine getInstance()
    {
        return new IPCryptoEngineImpl();
    }

    String tangleIP(InetAddress ip);

    InetAddress untangleIP(String encoded);
}
