/*
 * An ArrayPair over the ten digit characters '0' to '9', set up with the given Shuffler and the
 * code just past '9' (58).
 */
package com.velremex.crypto.alg.arraypair;

import com.velremex.crypto.alg.shuffler.Shuffler;

public class ArrayPairNumber extends ArrayPair {
    public ArrayPairNumber(final Shuffler shuffler) {
        arrayA = new char[10];
        for (int i=0; i<10; i++) {
            arrayA[i] = (char) ('0' + i);
        }
        setup('9' + 1, shuffler);
    }
}
