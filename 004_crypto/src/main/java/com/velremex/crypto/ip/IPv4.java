package com.velremex.crypto.ip;

import com.velremex.crypto.key.Key;
import com.velremex.log.Log;

import java.util.concurrent.ThreadLocalRandom;

/**
 * conversion schemes for CryptoIP fields.
 * <br>
 * input checker methods are available for each mode and are decoupled from the untanglization process
 * <br>
 * data objects are used to collect meta data about the execution (which is also decoupled from the execution).
 */
public class IPv4 {
    @SuppressWarnings("FieldCanBeLocal")
    private static final Log log = Log.getSecureLogger(IPv4.class);

    static final int START_UPPER = 1000000000;
    static final int START_LOWER = 500000000;
    static final long END_LOWER = 2500000000000000000L;
    static final long END_UPPER = 4500000000000000000L;

    public static final long GAP_DENOMINATOR = 4294967299L;

    /**
     * Naive mode of the IP obfuscation scheme.
     *
     * @param ipAsLong  the IP Value to obfuscate/tangle
     * @param key       the key to use
     * @param debugInfo debug
     * @param recorder  data snapshot
     * @return tangled IP.
     */
    public static long tangleIpSegment(long ipAsLong, Key key, boolean debugInfo, DataObject recorder) {
        long bounds[] = calculateBounds(ipAsLong, key, debugInfo, recorder);
        long ip = randWithinBoundary(bounds[0], bounds[1]);

        if (debugInfo) {
            log.debug("[tang] final: {}", ip);
        }

        return ip;
    }

    /*
     * Simple integrity Checks
     */
    public static void validateTangled(long tangled) {
        if (tangled < START_LOWER) {
            throw new IllegalArgumentException("Unable to parse input: " + tangled);
        }
    }

    public static long untangleSegment(long cryptoIp, Key key, boolean debugInfo, DataObject recorder) {
        /*
         * ******************************************************************
         * Calculate Boundaries and Gap
         * ******************************************************************
         */
        long startBound = calculateStartBoundary(key);
        assert startBound > 0;

        long endBound = calculateEndBoundary(key);
        assert endBound > 0;

        long gap = calculateGap(endBound, startBound);
        assert gap > 0;


        long untangled = Math.floorDiv(cryptoIp - startBound, gap);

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

    public static long[] calculateBounds(long ipAsLong, Key key, boolean printData, DataObject recorder) {
        /*
         * ******************************************************************
         * Calculate Boundaries and Gap
         * ******************************************************************
         */
        long startBound = calculateStartBoundary(key);
        assert startBound > 0;

        long endBound = calculateEndBoundary(key);
        assert endBound > 0;

        long gap = calculateGap(endBound, startBound);
        assert gap > 0;

        /*
         * ******************************************************************
         * Lower   Upper(startBound + ((orig + 1) * gap))
         * ******************************************************************
         */
        long upperBound = calculateUpperBound(startBound, ipAsLong, gap);
        assert upperBound > 0;

        long lowerBound = calculateLowerBound(upperBound, gap);

        assert lowerBound > 0;

        if (printData) {
            // "%,d" adds commas.
            log.debug("[tang] orig: {}, startBound: {}, endBound: {}, gap: {}, up: {}, lb: {}",
                    ipAsLong,
                    String.format("%,d", startBound),
                    String.format("%,d", endBound),
                    String.format("%,d", gap),
                    String.format("%,d", upperBound),
                    String.format("%,d", lowerBound));
        }

        if(recorder != null){
            recorder.tangStartBound = startBound;
            recorder.tangEndBound = endBound;
            recorder.tangGapDenominator = GAP_DENOMINATOR;
            recorder.tangGap = gap;
            recorder.tangUpperBound = upperBound;
            recorder.tangLowerBound = lowerBound;
        }

        return new long[]{lowerBound, upperBound};
    }


    /*
     * ******************************************************************
     * Start boundary between MIN (0.0.0.0) / k1 and k2 (255.255.255.255)
     * (seed - 0.0.0.0) + START_LOWER
     * ******************************************************************
     */
    public static long calculateStartBoundary(Key key) {
        assert key != null;
        return START_LOWER + key.seed(START_UPPER - START_LOWER);
    }

    /*
     * ******************************************************************
     * End boundary between MAX (255.255.255.255) and k1 / k2 (0.0.0.0)
     * END_LOWER + seed within (END_UPPER - END_LOWER)
     * ******************************************************************
     */
    public static long calculateEndBoundary(Key key) {
        assert key != null;
        return END_LOWER + key.seed((END_UPPER - END_LOWER));
    }

    /*
     * ******************************************************************
     * Width of the range reserved for each original value
     * (endBound - startBound) / GAP_DENOMINATOR
     * ******************************************************************
     */
    public static long calculateGap(long endBound, long startBound) {
        return (endBound - startBound) / GAP_DENOMINATOR;
    }

    /*
     * ******************************************************************
     * Start of the upper bound range
     * startBoundary + ((orig + 1) * gap)
     * ******************************************************************
     */
    public static long calculateUpperBound(long startBound, long orig, long gap) {
        return ((orig + 1) * gap) + startBound;
    }

    public static long calculateLowerBound(long upper, long gap) {
        return (upper - gap) + 2;
    }

    /*
     * ******************************************************************
     * Random
     * ******************************************************************
     */
    public static long randWithinBoundary(long lower, long upper) {
        return ThreadLocalRandom.current().nextLong(lower, upper);
    }
}
