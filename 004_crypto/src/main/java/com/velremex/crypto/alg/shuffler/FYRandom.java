/*
 * Turns a key's seed into a fixed list of swap positions. A Random seeded with the key fills slot
 * k with a value from 0 to k, so the same key always yields the same list. For maxLen 5 the list
 * has 4 entries, and slot 0 is always 0.
 */
package com.velremex.crypto.alg.shuffler;

import com.velremex.crypto.key.Key;
import com.velremex.log.Log;

import java.util.Arrays;
import java.util.Random;

/**
 * Produces maxLen - 1 key-seeded swap positions for a Fisher-Yates shuffle.
 */
public class FYRandom {

    private static final Log log = Log.getSecureLogger(FYRandom.class);

    long seed;
    int maxLen;

    public FYRandom(Key key, int maxLen) {
        seed = key.seed();
        if (log.isTraceEnabled())
            log.trace("Seed initialized");
        this.maxLen = maxLen;
    }

    public int[] randomPositions() {
        Random random = new Random(seed);
        int[] result = new int[maxLen - 1];

        for (int i = maxLen - 1; i > 0; i--) {
            result[i - 1] = random.nextInt(i);
        }

        if (log.isTraceEnabled())
            log.trace("Random positions generated: " + result.length);
        return result;
    }
}
