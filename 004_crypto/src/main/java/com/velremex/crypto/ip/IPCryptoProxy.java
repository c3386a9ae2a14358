/*
 * Base for crypto engines that pass every IP, integer and long operation to an injected
 * IPCryptoEngine while enforcing FIPS mode. Each tangle and untangle method first calls
 * assertFipsMode(false), so in FIPS mode it throws before reaching the engine. Search-bound and
 * shuffle methods pass through unchecked. The range helpers merge two IPv4 bound pairs into one
 * bound that spans both, and the status methods always report a ready engine with no error.
 */
package com.velremex.crypto.ip;

import com.velremex.crypto.CryptoEngine;
import com.velremex.crypto.util.IPUtils;
import com.velremex.inject.Inject;
import com.velremex.util.AppStateException;
import com.velremex.util.ErrorCode;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public abstract class IPCryptoProxy implements CryptoEngine
{
    private IPCryptoEngine ipEngine;
    /**
     * Fixed at construction; each subclass sets it through the constructor.
     */
    private final boolean fipsMode;

    public IPCryptoEngine getIpEngine()
    {
        return ipEngine;
    }

    public IPCryptoProxy(boolean fipsMode)
    {
        this.fipsMode = fipsMode;
    }

    /**
     * Must be called before any delegating method, since each one uses ipEngine directly.
     */
    @Inject
    public void setIpEngine(IPCryptoEngine ipEngine)
    {
        this.ipEngine = ipEngine;
    }

    @Override
    public long tangleIPv4(Inet4Address inet4Address)
    {
        this.assertFipsMode(false);
        return ipEngine.tangleIPv4(inet4Address);
    }

    @Override
    public Inet4Address untangleIPv4(long tangled)
    {
        this.assertFipsMode(false);
        return ipEngine.untangleIPv4(tangled);
    }

    @Override
    public SearchBound<Long> searchBoundsIPv4(Inet4Address inet4Address)
    {
        return ipEngine.searchBoundsIPv4(inet4Address);
    }

    @Override
    public SearchBound<SearchBound<BigInteger>> searchBoundsIPv6(Inet6Address inet6Address)
    {
        return ipEngine.searchBoundsIPv6(inet6Address);
    }

    @Override
    public CryptoIPv6 tangleIPv6(Inet6Address address)
    {
        this.assertFipsMode(false);
        return ipEngine.tangleIPv6(address);
    }

    @Override
    public Inet6Address untangleIPv6(CryptoIPv6 tangled)
    {
        this.assertFipsMode(false);
        return ipEngine.untangleIPv6(tangled);
    }

    /**
     * When normalizeIPv4Cidr returns two longs, they are taken as the block's first and last
     * addresses. The result then runs from the lower bound of the first address to the upper bound
     * of the last. Null or any other array length gives null.
     */
    @Override
    public SearchBound calculateSearchBoundsForCIDR(String cidr)
    {
        long[] cidrBounds = IPUtils.normalizeIPv4Cidr(cidr);
        if (cidrBounds != null && cidrBounds.length == 2)
        {
            SearchBound lowBounds = ipEngine.searchBoundsIPv4(IPUtils.intToIp4(cidrBounds[0]));
            SearchBound highBounds = ipEngine.searchBoundsIPv4(IPUtils.intToIp4(cidrBounds[1]));
            return new SearchBound<>(lowBounds.getLower(), highBounds.getUpper());
        }
        return null;
    }

    /**
     * Null or IPv6 in either argument fails the instanceof test and gives null. Otherwise the
     * bound runs from the lower limit of lower to the upper limit of upper, and the arguments are
     * not reordered.
     */
    @Override
    public SearchBound calculateSearchBoundsFor(InetAddress lower, InetAddress upper)
    {
        if (!(lower instanceof Inet4Address) || !(upper instanceof Inet4Address))
        {
            return null;
        }

        SearchBound lowerBound = ipEngine.searchBoundsIPv4((Inet4Address) lower);
        SearchBound upperBound = ipEngine.searchBoundsIPv4((Inet4Address) upper);

        if (lowerBound == null || upperBound == null)
        {
            return null;
        }

        return new SearchBound<>(lowerBound.getLower(), upperBound.getUpper());
    }

    @Override
    public byte[] shuffle(byte[] orig)
    {
        return ipEngine.shuffle(orig);
    }

    @Override
    public byte[] deShuffle(byte[] shuffled)
    {
        return ipEngine.deShuffle(shuffled);
    }

    @Override
    public byte[] shuffleLong(long original)
    {
        return ipEngine.shuffleLong(original);
    }

    @Override
    public long deShuffleLong(byte[] shuffled)
    {
        return ipEngine.deShuffleLong(shuffled);
    }

    @Override
    public long tangleInteger(int input)
    {
        this.assertFipsMode(false);
        return ipEngine.tangleInteger(input);
    }

    @Override
    public int untangleInteger(long tangled)
    {
        this.assertFipsMode(false);
        return ipEngine.untangleInteger(tangled);
    }

    @Override
    public SearchBound<Long> searchBoundsInteger(int input)
    {
        return ipEngine.searchBoundsInteger(input);
    }

    @Override
    public BigInteger tangleLong(long input)
    {
        this.assertFipsMode(false);
        return ipEngine.tangleLong(input);
    }

    @Override
    public long untangleLong(BigInteger tangled)
    {
        this.assertFipsMode(false);
        return ipEngine.untangleLong(tangled);
    }

    @Override
    public SearchBound<BigInteger> searchBoundsLong(long input)
    {
        return ipEngine.searchBoundsLong(input);
    }

    @Override
    public String tangleIP(InetAddress ip)
    {
        this.assertFipsMode(false);
        return this.ipEngine.tangleIP(ip);
    }

    @Override
    public InetAddress untangleIP(String base64EncodedByteArray)
    {
        this.assertFipsMode(false);
        return this.ipEngine.untangleIP(base64EncodedByteArray);
    }

    /**
     * Passing true always succeeds; passing false throws AppStateException with
     * NON_FIPS_OPERATION_IN_FIPS_MODE when the proxy is in FIPS mode.
     */
    protected void assertFipsMode(boolean fipsOperation)
    {
        if (fipsMode && !fipsOperation)
        {
            throw new AppStateException(ErrorCode.NON_FIPS_OPERATION_IN_FIPS_MODE, "Non fips operation not allowed in fips mode");
        }
    }

    @Override
    public boolean isFipsMode()
    {
        return this.fipsMode;
    }

    /**
     * The three status methods return constants, so this base never reports an error or a
     * not-ready state.
     */
    @Override
    public boolean isErrorState()
    {
        return false;
    }

    @Override
    public String errorCode()
    {
        return null;
    }

    @Override
    public boolean isReady()
    {
        return true;
    }
}
