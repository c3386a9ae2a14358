/*
 * Reversible reordering or masking of object arrays in place, and of byte arrays.
 */
package com.velremex.crypto.alg.shuffler;

import com.velremex.crypto.util.ObjectArray;

public interface Shuffler {

    void shuffle(ObjectArray input);

    void unshuffle(ObjectArray input);

    byte[] shuffle(byte[] input);

    byte[] unshuffle(byte[] input);
}
