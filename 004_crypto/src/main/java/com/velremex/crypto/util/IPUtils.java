/*
 * Converts IP addresses between InetAddress, byte arrays, numbers and strings for the IP
 * encryption code. IPv4 values are handled as unsigned 32-bit numbers in a long, IPv4 CIDR blocks
 * as a first and last number, and IPv6 addresses as two 8-byte halves. A CryptoIPv6 value is
 * packed into 32 bytes, upper half then lower half, each left-padded to 16 bytes, and
 * bytesToCryptoIPv6 reverses that layout.
 */
package com.velremex.crypto.util;

import com.google.common.base.Strings;
import com.google.common.net.InetAddresses;
import com.velremex.crypto.ip.CryptoIPv6;
import com.velremex.log.Log;
import com.velremex.util.AppArgumentException;
import com.velremex.util.AppStateException;
import com.velremex.util.ErrorCode;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IPUtils {
    public static final int IPV6_BYTES_LENGTH = 16;
    /**
     * Two 16-byte halves, upper then lower, as written by cryptoIPToBytes.
     */
    public static final int CRYPTO_IPV6_BYTES_LENGTH = 32;
    public static final int CRYPTO_IPV4_BYTES_LENGTH = 8;
    private static final Log log = Log.getSecureLogger(IPUtils.class);

    public static Inet4Address intToIp4(long ipAddress) {
        // Only the low 32 bits are used, most significant first: 0xC0A80001 becomes 192.168.0.1.
        byte[] ipbytes = new byte[]{
                (byte)(ipAddress >> 24),
                (byte)(ipAddress >> 16),
                (byte)(ipAddress >> 8),
                (byte)ipAddress
        };
        try {
            return (Inet4Address) InetAddress.getByAddress(ipbytes);
        } catch (UnknownHostException e) {
            //map to our internal exception
            throw new AppStateException(e);
        }

    }

    public static long ip4ToLong(byte[] address) {
        assert address != null;
        assert address.length == 4;
        long result = 0;
        for (int i = 3; i >= 0; i--) {
            // Masking with 0xFF stops sign extension; {192,168,0,1} gives 3232235521.
            long ipSegment = address[3 - i] & 0xFF;
            result |= ipSegment << (i * 8);
        }
        return result;
    }

    /**
     * Parse ipv4 given as CIDR into (first_ip_in_range_as_long,last_ip_in_range_as_long)
     */
    public static long[] normalizeIPv4Cidr(String cidr) {
        if (Strings.isNullOrEmpty(cidr)) {
            log.debug("empty/null cidr");
            return null;
        }
        //format x.x.x.x/12
        String[] parts = cidr.split("/");
        if (parts.length != 2) {
            //format error
            log.debug("invalid cidr format: {}", cidr);
            return null;

        }
        try {
            InetAddress address = InetAddresses.forString(parts[0]);
            long ipAsLong = IPUtils.ip4ToLong(address.getAddress());

            // bits is the number of host bits; a prefix above 32 makes it negative and the input
            // is rejected.
            int bits = 32 - Integer.parseInt(parts[1]);
            if (bits < 0) {
                log.debug("invalid cidr value: {}", cidr);
                return null;
            }
            // Java reduces int shift distances to five bits, so 1 << 32 would be 1; a /0 prefix is
            // therefore handled separately as an all-zero mask.
            int mask = (bits == 32) ? 0 : 0xffffffff - ((1 << bits) - 1);
            long ipWithMaskLow = ipAsLong & mask;
            long ipWithMaskHigh = ipAsLong | (~mask & 0xFFFFFFFFL);
            return new long[]{ipWithMaskLow, ipWithMaskHigh};
        } catch (IllegalArgumentException iae) {
            //invalid ip address, simply log message and continue
            log.debug("failed to conver cidr [" + cidr + "]", iae);
            // A non-numeric prefix throws NumberFormatException, a subclass of
            // IllegalArgumentException, so it also ends here with null.
            return null;
        }
    }

    /**
     * Parse ipv6 given as CIDR into
     * (network_address, broadcast_address)
     */
    public static InetAddress[] normalizeIPv6Cidr(String cidr) {
        CIDRUtils cidrUtils = new CIDRUtils(cidr);

        // The first element is the network address and the second the broadcast address, both as
        // computed by CIDRUtils.
        return new InetAddress[]{cidrUtils.getNetworkAddress(), cidrUtils.getBroadcastAddress()};
    }

    public static BigInteger bytesToBigInt(byte[] bytes) {
        // check null to handle optional value for one of the fields
        if (bytes == null) {
            return null;
        }
        // Signum 1 reads the bytes as unsigned, so {0xFF} is 255 rather than -1.
        return new BigInteger(1, bytes);
    }


    public static byte[] normalizeArraySize(byte[] orig, int targetSize) {
        assert orig != null;

        // Arrays already at or above the target length come back unchanged, never truncated.
        if (orig.length >= targetSize)
            return orig;

        List<Byte> newArr = new ArrayList<Byte>(targetSize);

        int counter = 0;
        //right-most indexing for existing array elements
        while (counter < targetSize && ((orig.length - 1) - counter >= 0)) {
            counter++;
            newArr.add(0,orig[(orig.length - 1) - (counter - 1)]);
        }
        int size = newArr.size();
        //append 0s for left indexes of the new array not filled with existing array elements
        for (int i = 0; i < (targetSize - size); i++) {
            //0-index assignment of 0s to the new array
            newArr.add(0,(byte) 0);
        }

        byte[] ret = new byte[newArr.size()];

        for (int i = 0; i < newArr.size(); i++)
            ret[i] = newArr.get(i);

        return ret;
    }


    public static byte[] removeLeadingSignByte(byte[] bytes, int targetSize){
        // BigInteger.toByteArray adds a leading zero byte when the top bit is set, giving 17 bytes
        // for a 16-byte value; only that exact case is trimmed.
        return (bytes != null && bytes.length == targetSize + 1 && bytes[0] == 0) ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    public static byte[] normalizeSizeAndSign(byte[] bytes, int targetSize){
        // Unlike normalizeArraySize, the padding here goes on the right.
        return normalizeArraySizeAppend(removeLeadingSignByte(bytes, targetSize), targetSize);
    }


    public static byte[] normalizeArraySizeAppend(byte[] orig, int targetSize) {
        assert orig != null;

        if (orig.length >= targetSize) {
            return orig;
        }

        byte[] newBytes = new byte[targetSize];
        // Zero bytes fill the tail: {1,2} with target 4 becomes {1,2,0,0}.
        System.arraycopy(orig, 0, newBytes, 0, orig.length);
        return newBytes;
    }

    public static byte[] cryptoIPToBytes(CryptoIPv6 cryptoIPv6) {
        //upper bytes are stored first, lower bytes later.
        if (cryptoIPv6 == null) {
            return null;
        }
        byte[] resultBytes = new byte[IPUtils.CRYPTO_IPV6_BYTES_LENGTH];

        // A null half is encoded as 16 zero bytes; the sign byte is removed before left-padding so
        // each half fits its 16-byte slot.
        byte[] upper = IPUtils.normalizeArraySize(IPUtils.removeLeadingSignByte(cryptoIPv6.getUpper() != null ? cryptoIPv6.getUpper().toByteArray() : new byte[0], IPV6_BYTES_LENGTH), IPV6_BYTES_LENGTH);
        byte[] lower = IPUtils.normalizeArraySize(IPUtils.removeLeadingSignByte(cryptoIPv6.getLower() != null ? cryptoIPv6.getLower().toByteArray() : new byte[0], IPV6_BYTES_LENGTH), IPV6_BYTES_LENGTH);

        System.arraycopy(upper, 0, resultBytes, 0, upper.length);
        System.arraycopy(lower, 0, resultBytes, IPV6_BYTES_LENGTH, lower.length);

        return resultBytes;
    }

    public static CryptoIPv6 bytesToCryptoIPv6(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // Only the exact 32-byte layout from cryptoIPToBytes is accepted.
        if (bytes.length != CRYPTO_IPV6_BYTES_LENGTH) {
            throw new AppArgumentException(ErrorCode.INVALID_LENGTH, "Invalid length. Expected: " + CRYPTO_IPV6_BYTES_LENGTH + ", actual: " + bytes.length);
        }

        byte[] upper = new byte[IPV6_BYTES_LENGTH];
        byte[] lower = new byte[IPV6_BYTES_LENGTH];

        System.arraycopy(bytes, 0, upper, 0, upper.length);
        System.arraycopy(bytes, IPV6_BYTES_LENGTH, lower, 0, lower.length);

        // The lower half is passed first, then the upper half.
        return new CryptoIPv6(IPUtils.bytesToBigInt(lower), IPUtils.bytesToBigInt(upper));
    }

    public static BigInteger[] splitIPv6(Inet6Address inet6Address) {
        byte[] addressAsBytes = IPUtils.normalizeArraySize(inet6Address.getAddress(), IPV6_BYTES_LENGTH);
        byte[] buff = new byte[addressAsBytes.length / 2];
        BigInteger lower = null, upper = null;

        // Runs twice, at offsets 0 and 8; the shared buffer is overwritten only after the first
        // BigInteger has been built from it.
        for (int i = 0; i < addressAsBytes.length; i += buff.length) {
            System.arraycopy(addressAsBytes, i, buff, 0, buff.length);
            if (i == 0)
                upper = IPUtils.bytesToBigInt(buff);
            else {
                lower = IPUtils.bytesToBigInt(buff);
            }
        }
        return new BigInteger[]{upper, lower};
    }

    public static String[] splitIPv6BytesAsString(InetAddress address){
        if (address == null) {
            return null;
        }

        // For an IPv6 address getHostAddress gives all eight groups without :: compression, e.g.
        // 2001:db8:0:0:0:0:0:1, which splits into 2001:db8:0:0 and 0:0:0:1.
        String ipv6AsString = address.getHostAddress();
        // The halves meet at the fourth of the seven colons.
        int middle = -1;
        for (int i = 0; i < 4; i++) middle = ipv6AsString.indexOf(':', middle + 1);
        return new String[]{ipv6AsString.substring(0, middle), ipv6AsString.substring(middle + 1)};
    }

    public static boolean isUpperV6Equal(final Inet6Address input1, final Inet6Address input2) {
        if (input1 == null || input2 == null)
            return false;

        byte[] input1AsBytes = input1.getAddress();
        byte[] input2AsBytes = input2.getAddress();

        // The first 8 bytes are the upper 64 bits, the same half that splitIPv6 returns as upper.
        for (int i = 0; i < 8; i++) {
            if (input1AsBytes[i] != input2AsBytes[i])
                return false;
        }
        return true;
    }

    public static boolean isUpperV6Equal(final String input1, final String input2) {
        // InetAddresses.forString throws IllegalArgumentException for text that is not an IP
        // literal.
        return IPUtils.isUpperV6Equal((Inet6Address) InetAddresses.forString(input1), (Inet6Address) InetAddresses.forString(input2));
    }

    public static boolean isIPv6Shuffled(byte[] shuffledIpv6){
        // Accepts 31 to 33 bytes, one either side of the packed length.
        return shuffledIpv6 != null && shuffledIpv6.length > 0 && Math.abs(shuffledIpv6.length - CRYPTO_IPV6_BYTES_LENGTH) <= 1;
    }

    public static boolean isIPv4Shuffled(byte[] shuffledIpv4){
        // Accepts 7 to 9 bytes.
        return shuffledIpv4 != null && shuffledIpv4.length > 0 && Math.abs(shuffledIpv4.length - CRYPTO_IPV4_BYTES_LENGTH) <= 1;
    }

    public static boolean isIPv4(byte[] ipv4Bytes){
        // Any non-empty array of at most 8 bytes counts.
        return ipv4Bytes != null && ipv4Bytes.length > 0 && ipv4Bytes.length <= CRYPTO_IPV4_BYTES_LENGTH;
    }
}
