/*
 * Reversible character substitution that keeps the length and leaves characters outside the
 * alphabet unchanged. A subclass fills arrayA with its alphabet and calls setup, which shuffles
 * two copies and builds value-to-position indexes. forwardPass maps arrayA[i] to arrayB[i] and
 * reversePass undoes that. generateFPEquivalent applies a varying number of passes per character,
 * and reverseFPEquivalent replays the same counts backwards.
 */
package com.velremex.crypto.alg.arraypair;

import com.velremex.crypto.alg.shuffler.Shuffler;
import com.velremex.crypto.util.CharArray;

import java.util.Arrays;

public abstract class ArrayPair {
    protected static final int HOPS_INCREMENT = 13;

    protected char[] arrayA;
    protected char[] arrayB;
    protected int[] arrayAIndex;
    protected int[] arrayBIndex;

    /**
     * arrayA must be filled before this call, and arrayIndexSize must be above every char in it.
     * Slots for chars not in the alphabet stay -1, so both passes return those chars unchanged.
     */
    protected void setup(final int arrayIndexSize, final Shuffler shuffler) {
        shuffler.shuffle(new CharArray(arrayA));
        arrayB = arrayA.clone();
        shuffler.shuffle(new CharArray(arrayB));

        arrayAIndex = new int[arrayIndexSize];
        Arrays.fill(arrayAIndex, -1);
        arrayBIndex = new int[arrayIndexSize];
        Arrays.fill(arrayBIndex, -1);
        for (int i = 0; i<arrayA.length; i++) {
            final int valueAtI1 = arrayA[i];
            arrayAIndex[valueAtI1] = i;
            final int valueAtI2 = arrayB[i];
            arrayBIndex[valueAtI2] = i;
        }
    }

    public char[] generateFPEquivalent(final char[] pt) {
        int numIterations = 1;
        final int size = pt.length;
        final char[] fpe = new char[size];
        for (int i = 0; i<size; i++) {
            char value = pt[i];
            for (int j = 0; j<numIterations; j++) {
                value = forwardPass(value);
            }
            fpe[i] = value;
            // The next character gets this output plus 13 passes. For example, an output of 'A'
            // (65) gives the next character 78 passes.
            numIterations = value + HOPS_INCREMENT;
        }
        return fpe;
    }

    public char[] reverseFPEquivalent(final char[] fpe) {
        int numIterations = 1;
        final int size = fpe.length;
        final char[] pt = new char[size];
        for (int i=0; i<size; i++) {
            char value = fpe[i];
            for (int j=0; j<numIterations; j++) {
                value = reversePass(value);
            }
            pt[i] = value;
            // The count uses the encoded char because the forward loop derived it from its own
            // output. This keeps both directions in step.
            numIterations = fpe[i] + HOPS_INCREMENT;
        }
        return pt;
    }

    private char forwardPass(final char x) {
        // Values at or past the index length are outside the alphabet and pass through unchanged.
        if (x >= arrayAIndex.length) {
            return x;
        }
        final int pos = arrayAIndex[x];
        if (pos < 0) {
            return x;
        }
        return arrayB[pos];
    }

    private char reversePass(final char x) {
        if (x >= arrayBIndex.length) {
            return x;
        }
        final int pos = arrayBIndex[x];
        if (pos < 0) {
            return x;
        }
        return arrayA[pos];
    }
}
