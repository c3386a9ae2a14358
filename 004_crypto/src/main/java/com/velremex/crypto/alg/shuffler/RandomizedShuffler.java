/*
 * Masks integer coordinates with one of 93 key-derived offsets, chosen at random per call, and
 * records which one in the array's last slot. unshuffle reads that slot back, rejects it if it is
 * outside 0 to 92, and subtracts the same offset. The offset table is built once per key in the
 * constructor. The per-call choice comes from an unseeded Random, so shuffling the same input
 * twice can give different results.
 */
package com.velremex.crypto.alg.shuffler;

import com.velremex.crypto.Configuration;
import com.velremex.crypto.alg.cube.CubeDistances;
import com.velremex.crypto.alg.kd.HKDF;
import com.velremex.crypto.key.Key;
import com.velremex.crypto.keyword.Lucky13Charset;
import com.velremex.crypto.util.IntArray;
import com.velremex.crypto.util.ObjectArray;
import com.velremex.util.AppArgumentException;
import com.velremex.util.AppStateException;
import com.velremex.util.ErrorCode;

import java.util.Random;

public class RandomizedShuffler implements Shuffler {

    private static final int UPPER_BOUND = 80;

    private static final int SALTS_SIZE = 93;

    private static final HKDF HKDF = new HKDF(Configuration.getDefaultAlgorithm());

    private final byte[] salts = new byte[SALTS_SIZE];

    public RandomizedShuffler(Key key) {
        byte[] salt = new byte[1];
        byte[] seed = key.value();
        // Each salt index derives its own value from the key, reduced below UPPER_BOUND
        for (int i = 0; i < SALTS_SIZE; i++) {
            salt[0] = (byte) i;
            // Each one-byte salt from 0 to 92 gives an HKDF output as long as the key. That output
            // is folded into a non-negative long and reduced below 80: a hash of 7 gives 80 % 7 =
            // 3, and a hash of 1000 gives 1000 % 80 = 40.
            long hash = hashSeed(HKDF.derive(salt, seed, seed.length));
            salts[i] = (byte) ((UPPER_BOUND > hash) ? UPPER_BOUND % hash : hash % UPPER_BOUND);
        }
    }

    /**
     * Folds the bytes with the multiply-by-31 scheme, widening each byte with its sign to a long
     * first, then drops the sign of the result.
     */
    private static long hashSeed(byte[] key) {
        long hash = 1;
        for (long element : key) {
            int elementHash = (int) (element ^ (element >>> 32));
            hash = 31 * hash + elementHash;
        }
        if (hash < 0)
            hash = -hash;
        return hash;
    }

    @Override
    public void shuffle(ObjectArray input) {
        if (input == null)
            return;

        if (!(input instanceof IntArray)) {
            throw new AppStateException(ErrorCode.UNSUPPORTED_OBJECT_TYPE, "Unsupported object type");
        }

        Random random = new Random();
        int saltIndex = random.nextInt(SALTS_SIZE);
        byte derivedSalt = salts[saltIndex];
        int[] coordinates = ((IntArray) input).getValue();
        for (int i = 0; i < coordinates.length - 1; i++) {
            if (!CubeDistances.validRange(coordinates[i]))
                throw new AppArgumentException(
                        ErrorCode.SHUFFLER_INVALID_INPUT, "Invalid input value to be shuffled");
            // Every element but the last is overwritten, and the last slot is reserved for the
            // index. With offset 40, a coordinate of 5 becomes 78, and index 10 is stored as 43.
            coordinates[i] = coordinates[i] + derivedSalt + 33;
        }
        coordinates[coordinates.length - 1] = saltIndex + 33;
    }

    @Override
    public void unshuffle(ObjectArray input) {
        if (input == null)
            return;

        if (!(input instanceof IntArray)) {
            throw new AppStateException(ErrorCode.UNSUPPORTED_OBJECT_TYPE, "Unsupported object type");
        }

        int[] codePoints = ((IntArray) input).getValue();
        int saltIndex = (byte) (codePoints[codePoints.length - 1] - 33);
        if (saltIndex < 0 || saltIndex > SALTS_SIZE - 1)
            throw new AppArgumentException(ErrorCode.SHUFFLER_INVALID_SALT, "Invalid salt value");
        byte derivedSalt = salts[saltIndex];
        for (int i = 0; i < codePoints.length - 1; i++) {
            if (!Lucky13Charset.isPreferredPrintableCodePoint(codePoints[i]))
                throw new AppArgumentException(
                        ErrorCode.SHUFFLER_INVALID_INPUT, "Invalid value to be unshuffled");
            codePoints[i] = codePoints[i] - derivedSalt - 33;
        }
    }

    @Override
    public byte[] shuffle(byte[] input) {
        throw new AppStateException(ErrorCode.UNSUPPORTED_METHOD, "Unsupported method");
    }

    @Override
    public byte[] unshuffle(byte[] input) {
        throw new AppStateException(ErrorCode.UNSUPPORTED_METHOD, "Unsupported method");
    }
}
