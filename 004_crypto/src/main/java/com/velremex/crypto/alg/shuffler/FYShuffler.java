/*
 * Shuffles an object array in place with Fisher-Yates swaps whose positions come from a key-seeded
 * list computed once in the constructor. unshuffle replays the same swaps in reverse order, and
 * since each swap undoes itself, the original order returns. Both calls need the same key and the
 * same configured maximum length.
 */
package com.velremex.crypto.alg.shuffler;

import com.velremex.crypto.Configuration;
import com.velremex.crypto.key.Key;
import com.velremex.crypto.util.ObjectArray;

import java.util.Arrays;

public class FYShuffler implements Shuffler {


    private final int[] randomPositions;
    private final int max_length = Configuration.getMaxValueLength();

    public FYShuffler(Key key) {
        this.randomPositions = (new FYRandom(key, max_length)).randomPositions();
    }

    @Override
    public void shuffle(ObjectArray input) {

        if (input == null || input.size() == 1)
            return;

        int i, j;
        int n = input.size();
        int preferredLength = preferredRandomArrayLength(n);

        // Start from last and swap with random
        for (i = n - 1; i > 0; i--) {
            // Taking the index modulo the preferred length keeps it inside the list. Slot k holds
            // a value no greater than k, so j is always below i.
            j = randomPositions[(i - 1) % preferredLength];
            input.swap(i, j);
        }
    }

    @Override
    public void unshuffle(ObjectArray input) {

        if (input == null || input.size() == 1)
            return;

        int i, j;
        int n = input.size();
        int preferredLength = preferredRandomArrayLength(n);

        // Start from first and unswap with random
        for (i = 1; i < n; i++) {
            j = randomPositions[(i - 1) % preferredLength];
            input.swap(i, j);
        }
    }

    @Deprecated
    @Override
    public byte[] shuffle(byte[] input) {

        if (input == null || input.length == 1)
            return input;

        assert input.length < randomPositions.length;

        int i, j, n = input.length;
        byte tmp;
        byte[] result = Arrays.copyOf(input, n);

        // Start from last and swap with random
        for (i = n - 1; i > 0; i--) {
            // The deprecated byte form reduces the position modulo n - 1 instead and works on a
            // copy, leaving the input untouched.
            j = randomPositions[i - 1] % (n - 1);
            tmp = result[j];
            result[j] = result[i];
            result[i] = tmp;
        }

        return result;
    }

    @Deprecated
    @Override
    public byte[] unshuffle(byte[] input) {

        if (input == null || input.length == 1)
            return input;

        assert input.length < randomPositions.length;

        int i, j, n = input.length;
        byte tmp;
        byte[] result = Arrays.copyOf(input, n);

        // Start from first and unswap with random
        for (i = 1; i < n; i++) {
            j = randomPositions[i - 1] % (n - 1);
            tmp = result[j];
            result[j] = result[i];
            result[i] = tmp;
        }

        return result;
    }

    /**
     * For size 3 it cycles 2 positions, for size 10 below the maximum it cycles 7, and at or above
     * the maximum it uses the whole list.
     */
    private int preferredRandomArrayLength(int len) {
        if (len < 4)
            return len - 1;
        if (len < max_length)
            return len - 3;
        return max_length - 1;
    }
}
