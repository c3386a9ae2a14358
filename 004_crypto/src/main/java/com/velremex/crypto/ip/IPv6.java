/*
 * Maps each half of an IPv6 address to a large integer picked at random inside a range that only
 * that half's value owns, and maps it back by floor division. Two key-seeded boundaries, start and
 * end, fix a gap of (end - start) / 2^66. A value v owns the range from start + v*gap + 2 up to,
 * but not including, start + (v+1)*gap. calculateBounds computes that range, randWithinBoundary
 * picks a point in it, and untangleSegment recovers v as floor((c - start) / gap). Both directions
 * share static boundary caches that hold results for the last key seen and are guarded by the
 * class lock.
 */
package com.velremex.crypto.ip;

import com.velremex.crypto.key.Key;
import com.velremex.crypto.util.IPUtils;
import com.velremex.log.Log;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ThreadLocalRandom;

public class IPv6 {
    @SuppressWarnings("FieldCanBeLocal")
    private static final Log log = Log.getSecureLogger(IPv6.class);

    /**
     * The start pair lies wholly below the end pair, which keeps the gap positive for seed
     * fractions in range.
     */
    static final BigInteger START_LOWER_128 = new BigInteger("850705917302346158658436518579420528", 10);
    static final BigInteger START_UPPER_128 = new BigInteger("8507059173023461586584365185794205280", 10);

    static final BigInteger END_LOWER_128 = new BigInteger("51042355038140769519506191114765231680", 10);
    static final BigInteger END_UPPER_128 = new BigInteger("80817062143722885072551469265044950160", 10);

    /**
     * 2 to the 66th, the divisor that turns the boundary span into one range width.
     */
    static final BigInteger GAP_DENOMINATOR_128 = BigInteger.ONE.shiftLeft(66);

    static final BigInteger BIG_INTEGER_TWO = BigInteger.valueOf(2);

    /**
     * Hold only the last key's boundaries and are read and written under the class lock; a
     * different key overwrites them, so alternating between keys recomputes the boundaries each
     * time.
     */
    private static BigInteger START_CACHE;
    private static BigInteger END_CACHE;
    // the keys the cached boundaries were calculated with
    private static Key START_KEY;
    private static Key END_KEY;


    /**
     * Both halves share one recorder, so it keeps the tangle values of the second call, which is
     * the half at index 0.
     */
    public static CryptoIPv6 tangleIPv6(Inet6Address address, Key key, DataObject<BigInteger> recorder, boolean debugInfo) {
        if(address == null){
            return null;
        }

        BigInteger[] originalParts = IPUtils.splitIPv6(address);

        // Index 1 is passed first and index 0 second; untangle puts getLower into the last eight
        // bytes and getUpper into the first eight, so this order must match the constructor's.
        return new CryptoIPv6(tangleIPv6Segment(originalParts[1], key, debugInfo, recorder),
                tangleIPv6Segment(originalParts[0], key, debugInfo, recorder));
    }

    public static BigInteger tangleIPv6Segment(BigInteger segment, Key key, boolean debugInfo, DataObject recorder) {
        if(segment == null){
            return null;
        }

        BigInteger[] bounds = calculateBounds(segment, key, debugInfo, recorder);
        return randWithinBoundary(bounds[0], bounds[1]);
    }

    /**
     * untangleSegment gets a null recorder here, so the recorder only gains the two halves in
     * state, lower first.
     */
    public static Inet6Address untangle(CryptoIPv6 cryptoIPv6, Key key, DataObject<BigInteger> recorder) {
        if (cryptoIPv6 == null || !cryptoIPv6.isValid()) {
            return null;
        }

        BigInteger lowerUntangled = untangleSegment(cryptoIPv6.getLower(), key, false, null);
        BigInteger upperUntangled = untangleSegment(cryptoIPv6.getUpper(), key, false, null);

        if(recorder != null){
            recorder.state.add(lowerUntangled);
            recorder.state.add(upperUntangled);
        }

        // toByteArray may prepend one zero sign byte when the top bit is set, and
        // calculateStartIndexToCopy skips that byte.
        byte[] lower = lowerUntangled.toByteArray();
        byte[] upper = upperUntangled.toByteArray();

        // Combine into one byte array
        byte[] fullUntangled = new byte[16];

        final int lowerStartIndex = calculateStartIndexToCopy(lower);
        final int upperStartIndex = calculateStartIndexToCopy(upper);

        // Right-aligns each half, the lower half ending at byte 15 and the upper at byte 7; a
        // lower half of 1 is [1] and lands at index 15, while 0 is [0], which is skipped, so
        // nothing is copied. The offsets assume each half fits in eight bytes.
        System.arraycopy(lower, lowerStartIndex, fullUntangled, 16 - lower.length + lowerStartIndex, lower.length - lowerStartIndex);
        System.arraycopy(upper, upperStartIndex, fullUntangled, 8 - upper.length + upperStartIndex, upper.length - upperStartIndex);

        try {
            return (Inet6Address) InetAddress.getByAddress(fullUntangled);
        } catch (UnknownHostException uhe) {
            throw new IllegalStateException(uhe);
        }
    }

    /**
     * 0x80 as a BigInteger gives [0x00, 0x80], so 1 is returned; null or empty input gives 0.
     */
    public static int calculateStartIndexToCopy(byte[] bytes) {
        return bytes != null && bytes.length > 0 && bytes[0] == 0 ? 1 : 0;
    }

    /**
     * Any c from the range of v satisfies start + v*gap + 2 <= c < start + (v+1)*gap, so floor((c
     * - start) / gap) gives back v; the BigDecimal division at scale zero with FLOOR rounding
     * computes exactly that. Untangling needs the same key that was used for tangling.
     */
    public static BigInteger untangleSegment(BigInteger cryptoIp, Key key, boolean debugInfo, DataObject recorder) {
        /*
         * ******************************************************************
         * Calculate Boundaries and Gap
         * ******************************************************************
         */
        BigInteger startBound = calculateStartBoundary(key);
        assert startBound != null;

        BigInteger endBound = calculateEndBoundary(key);
        assert endBound != null;

        BigInteger gap = calculateGap(endBound, startBound);
        assert gap != null;


        // untangled = (cryptoIP - startBound) / gap
        BigInteger untangled = new BigDecimal(cryptoIp.subtract(startBound))
                .divide(new BigDecimal(gap), RoundingMode.FLOOR)
                .toBigInteger();

        if (debugInfo) {
            log.debug("[unta] orig:{}, startDound: {}, endBound:{}, gap:{}, untangled:{}",
                    cryptoIp, startBound, endBound, gap, untangled);
        }

        if (recorder != null) {
            recorder.untangStartBound = startBound;
            recorder.untangGap = gap;
        }

        return untangled;
    }

    /*
     * ******************************************************************
     * Start boundary between MIN (0.0.0.0) and k1 (0) / k2 (255..255)
     * Calculate once per key and cache
     * ******************************************************************
     */
    public static BigInteger calculateStartBoundary(Key key) {
        synchronized (IPv6.class) {
            if (START_CACHE == null || !key.equals(START_KEY)) {
                START_KEY = key;
                START_CACHE = calculateSeededValue(START_LOWER_128, START_UPPER_128, key);
            }
            return START_CACHE;
        }
    }


    /*
     * ******************************************************************
     * End boundary between MAX (::) and k1 / k2 (::)
     * calculate once per key.
     * END_LOWER + (normalized seed / k1,k2 (0 - 1 of range))
     *             * (END_UPPER - END_LOWER)
     * ******************************************************************
     */
    public static BigInteger calculateEndBoundary(Key key) {
        synchronized (IPv6.class) {
            if (END_CACHE == null || !key.equals(END_KEY)) {
                END_KEY = key;
                END_CACHE = calculateSeededValue(END_LOWER_128, END_UPPER_128, key);
            }
            return END_CACHE;
        }
    }

    /**
     * The key's seed for 1000, cast to int, acts as a per-mille fraction s: the result is lower +
     * (upper - lower) * s / 1000 with truncating division. For example, s = 250 adds a quarter of
     * the span, and any s from 0 to 999 keeps the result in [lower, upper).
     */
    public static BigInteger calculateSeededValue(BigInteger lower, BigInteger upper, Key key) {
        int truncatedDoubleIntSeed = (int) key.seed(1000);

        BigInteger diff = upper.subtract(lower);

        // Larger Number of precision
        BigInteger seededPerc = diff.multiply(BigInteger.valueOf(truncatedDoubleIntSeed)).divide(BigInteger.valueOf(1000));

        return lower.add(seededPerc);
    }

    public static BigInteger calculateGap(BigInteger endBound, BigInteger startBound) {
        return endBound.subtract(startBound).divide(GAP_DENOMINATOR_128);
    }

    public static BigInteger calculateUpperBound(BigInteger startBound, BigInteger orig, BigInteger gap) {
        // With start 10, gap 100 and orig 3 this gives 410, the exclusive end of the range owned
        // by 3.
        return orig.add(BigInteger.ONE).multiply(gap).add(startBound);
    }

    public static BigInteger calculateLowerBound(BigInteger upper, BigInteger gap) {
        // Upper 410 and gap 100 give 312, and every value from 312 to 409 untangles to 3.
        return upper.subtract(gap).add(BIG_INTEGER_TWO);
    }

    /*
     * ******************************************************************
     * Random
     * Picks a point between lower and upper in steps of 1/precision.
     * ******************************************************************
     */
    public static BigInteger randWithinBoundary(BigInteger lower, BigInteger upper) {
        // nextInt yields 1 to 999, so the result is lower + diff*k/1000, which is at least lower
        // and below upper for a positive diff; lower 312, upper 410 and k 500 give 361. Each range
        // therefore has at most 999 outputs.
        int precision = 1000;

        int truncatedIntegerSeed = ThreadLocalRandom.current().nextInt(1, precision);

        BigInteger diff = upper.subtract(lower);

        // Larger Number of precision
        BigInteger seededPerc = diff.multiply(BigInteger.valueOf(truncatedIntegerSeed)).divide(BigInteger.valueOf(precision));

        return seededPerc.add(lower);
    }


    public static BigInteger[] calculateBounds(BigInteger orig, Key key, boolean debugInfo, DataObject recorder) {
        /*
         * ******************************************************************
         * Calculate Boundaries and Gap
         * ******************************************************************
         */
        BigInteger startBound = calculateStartBoundary(key);
        assert startBound != null;

        BigInteger endBound = calculateEndBoundary(key);
        assert endBound != null;

        BigInteger gap = calculateGap(endBound, startBound);
        assert gap != null;

        /*
         * ******************************************************************
         * Lower   Upper(startBound + ((orig + 1) * gap))
         * ******************************************************************
         */
        BigInteger upperBound = calculateUpperBound(startBound, orig, gap);
        assert upperBound != null;

        BigInteger lowerBound = calculateLowerBound(upperBound, gap);
        assert lowerBound != null;

        if (debugInfo) {
            log.debug("[tang] orig: {}, startBound: {}, endBound: {}, gap: {}, up: {}, lb: {}",
                    orig,
                    String.format("%,d", startBound),
                    String.format("%,d", endBound),
                    String.format("%,d", gap),
                    String.format("%,d", upperBound),
                    String.format("%,d", lowerBound));
        }

        if(recorder != null){
            recorder.tangStartBound = startBound;
            recorder.tangEndBound = endBound;
            recorder.tangGapDenominator = GAP_DENOMINATOR_128;
            recorder.tangGap = gap;
            recorder.tangUpperBound = upperBound;
            recorder.tangLowerBound = lowerBound;
        }

        return new BigInteger[]{lowerBound, upperBound};
    }
}
