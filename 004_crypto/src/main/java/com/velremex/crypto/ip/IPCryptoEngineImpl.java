/*
 * Implements the IP engine by forwarding values to the IPv4 and IPv6 segment routines with the key
 * generator's default key, the debug flag and the recorder, and by passing bytes to the shuffler.
 * tangleIP tangles, shuffles and Base64-encodes. untangleIP decodes the text, picks the IPv6 or
 * IPv4 branch from the bytes, then unshuffles and untangles. The shuffler and key generator must
 * be injected before use.
 */
package com.velremex.crypto.ip;

import com.velremex.crypto.alg.shuffler.Shuffler;
import com.velremex.crypto.key.Key;
import com.velremex.crypto.key.KeyGenerator;
import com.velremex.crypto.util.IPUtils;
import com.velremex.inject.Inject;
import com.velremex.log.Log;
import com.velremex.util.AppArgumentException;
import com.velremex.util.MapperUtils;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public class IPCryptoEngineImpl implements IPCryptoEngine
{
    private final static Log log = Log.getSecureLogger(IPCryptoEngineImpl.class);
    /**
     * On by default and passed to every IPv4 and IPv6 routine; setDebug can turn it off.
     */
    private boolean debug = true;
    /**
     * Null until setRecorder is called; the same object goes to every routine.
     */
    private DataObject recorder;

    private Shuffler shuffler;
    private KeyGenerator keyGenerator;

    @Inject
    public void setShuffler(Shuffler shuffler)
    {
        this.shuffler = shuffler;
    }

    @Inject
    public void setKeyGenerator(KeyGenerator keyGenerator)
    {
        this.keyGenerator = keyGenerator;
    }

    /**
     * Both setters return this so they can be chained on a new instance.
     */
    public IPCryptoEngineImpl setDebug(boolean debug)
    {
        this.debug = debug;
        return this;
    }

    public IPCryptoEngineImpl setRecorder(DataObject recorder)
    {
        this.recorder = recorder;
        return this;
    }

    @Override
    public long tangleIPv4(Inet4Address inet4Address)
    {
        long ipAsLong = IPUtils.ip4ToLong(inet4Address.getAddress());
        return IPv4.tangleIpSegment(ipAsLong, keyGenerator.defaultKey(), debug, recorder);
    }

    @Override
    public long tangleInteger(int input)
    {
        return IPv4.tangleIpSegment(input, keyGenerator.defaultKey(), debug, recorder);
    }

    /**
     * The long result is cast to int, keeping only its low 32 bits, so only values that came from
     * tangleInteger round-trip.
     */
    @Override
    public int untangleInteger(long tangled)
    {
        return (int) IPv4.untangleSegment(tangled, keyGenerator.defaultKey(), debug, recorder);
    }

    @Override
    public SearchBound<Long> searchBoundsInteger(int input)
    {
        long[] bounds = IPv4.calculateBounds(input, keyGenerator.defaultKey(), debug, recorder);
        return new SearchBound<>(bounds[0], bounds[1]);
    }

    @Override
    public BigInteger tangleLong(long input)
    {
        return IPv6.tangleIPv6Segment(BigInteger.valueOf(input), keyGenerator.defaultKey(), debug, recorder);
    }

    @Override
    public long untangleLong(BigInteger tangled)
    {
        return IPv6.untangleSegment(tangled, keyGenerator.defaultKey(), debug, recorder).longValue();
    }

    @Override
    public SearchBound<BigInteger> searchBoundsLong(long longValue)
    {
        BigInteger[] bounds = IPv6.calculateBounds(BigInteger.valueOf(longValue), keyGenerator.defaultKey(), debug, recorder);
        return new SearchBound<>(bounds[0], bounds[1]);
    }

    /**
     * The tangled value is validated before it is untangled, and the resulting long is turned back
     * into an IPv4 address.
     */
    @Override
    public Inet4Address untangleIPv4(long tangled)
    {
        IPv4.validateTangled(tangled);
        long ip4AsLong = IPv4.untangleSegment(tangled, keyGenerator.defaultKey(), debug, recorder);
        return IPUtils.intToIp4(ip4AsLong);
    }

    @Override
    public SearchBound searchBoundsIPv4(Inet4Address inet4Address)
    {
        long[] bounds = IPv4.calculateBounds(IPUtils.ip4ToLong(inet4Address.getAddress()), keyGenerator.defaultKey(), debug, recorder);
        return new SearchBound<>(bounds[0], bounds[1]);
    }

    @Override
    public CryptoIPv6 tangleIPv6(Inet6Address address)
    {
        return IPv6.tangleIPv6(address, keyGenerator.defaultKey(), recorder, false);
    }

    @Override
    public Inet6Address untangleIPv6(CryptoIPv6 tangled)
    {
        return IPv6.untangle(tangled, keyGenerator.defaultKey(), recorder);
    }

    /**
     * Null gives null. The address is split into two BigInteger parts; the bounds of parts[1] form
     * the first member of the result and the bounds of parts[0] form the second.
     */
    @Override
    public SearchBound<SearchBound<BigInteger>> searchBoundsIPv6(Inet6Address inetAddress)
    {
        if (inetAddress == null)
        {
            return null;
        }

        BigInteger[] originalParts = IPUtils.splitIPv6(inetAddress);

        Key defaultKey = keyGenerator.defaultKey();
        BigInteger[] upper = IPv6.calculateBounds(originalParts[0], defaultKey, debug, recorder);
        BigInteger[] lower = IPv6.calculateBounds(originalParts[1], defaultKey, debug, recorder);

        return new SearchBound<>(new SearchBound<>(lower[0], lower[1]), new SearchBound<>(upper[0], upper[1]));
    }

    @Override
    public byte[] shuffle(byte[] orig)
    {
        return shuffler.shuffle(orig);
    }

    @Override
    public byte[] deShuffle(byte[] shuffled)
    {
        return shuffler.unshuffle(shuffled);
    }

    /**
     * toByteArray gives the shortest two's-complement form, so the array length varies with the
     * value: 255 becomes the two bytes 0x00 0xFF and -1 the single byte 0xFF. deShuffleLong
     * rebuilds the long from those bytes.
     */
    @Override
    public byte[] shuffleLong(long original)
    {
        byte[] longBytes = BigInteger.valueOf(original).toByteArray();
        return shuffler.shuffle(longBytes);
    }

    @Override
    public long deShuffleLong(byte[] shuffled)
    {
        byte[] original = shuffler.unshuffle(shuffled);
        return new BigInteger(original).longValue();
    }

    /**
     * An address that is neither IPv4 nor IPv6, including null, gives null. IPv4 goes through
     * shuffleLong, so its byte length follows the tangled value.
     */
    @Override
    public String tangleIP(InetAddress ip)
    {
        if (ip instanceof Inet4Address)
        {
            long tangled = this.tangleIPv4((Inet4Address) ip);
            byte[] shuffled = this.shuffleLong(tangled);
            return MapperUtils.base64Encode(shuffled);
        }
        else if (ip instanceof Inet6Address)
        {
            CryptoIPv6 cryptoIPv6 = this.tangleIPv6((Inet6Address) ip);
            byte[] ipToBytes = IPUtils.cryptoIPToBytes(cryptoIPv6);
            ipToBytes = this.shuffle(ipToBytes);
            return MapperUtils.base64Encode(ipToBytes);
        }
        return null;
    }

    /**
     * Inverse of tangleIP. Empty input gives null, and a null decode result throws
     * AppArgumentException. Bytes that IPUtils.isIPv6Shuffled rejects are treated as an IPv4
     * value.
     */
    @Override
    public InetAddress untangleIP(String base64EncodedByteArray)
    {
        if (MapperUtils.isNullOrEmpty(base64EncodedByteArray))
        {
            return null;
        }

        byte[] bytes = MapperUtils.base64Decode(base64EncodedByteArray);

        if (bytes == null)
        {
            throw new AppArgumentException("Invalid base64 value");
        }

        if (IPUtils.isIPv6Shuffled(bytes))
        {
            log.trace("IPv6 shuffled value.");
            byte[] deShuffledBytes = this.deShuffle(bytes);
            CryptoIPv6 cryptoIPv6 = IPUtils.bytesToCryptoIPv6(deShuffledBytes);
            return this.untangleIPv6(cryptoIPv6);
        }
        else
        {
            log.trace("IPv4 shuffled value.");
            long deShuffledLong = this.deShuffleLong(bytes);
            return this.untangleIPv4(deShuffledLong);
        }
    }
}
