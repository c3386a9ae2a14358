/*
 * Alphabet of the 95 printable ASCII chars, 32 to 126; an index size of 127 covers them all.
 */
package com.velremex.crypto.alg.arraypair;

import com.velremex.crypto.alg.shuffler.Shuffler;

public class ArrayPairAscii extends ArrayPair {
    public ArrayPairAscii(final Shuffler shuffler) {
        arrayA = new char[127 - 32];
        for (int i=32; i<127; i++) {
            arrayA[i-32] = (char) i;
        }
        setup(127, shuffler);
    }
}
