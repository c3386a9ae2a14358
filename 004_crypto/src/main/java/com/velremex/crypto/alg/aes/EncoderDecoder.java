/*
 * Contract for versioned byte codecs; the version constants let the factory pick the
 * implementation that encoded the data.
 */
package com.velremex.crypto.alg.aes;

import com.velremex.crypto.key.Key;

public interface EncoderDecoder {
    byte ALGO_VERSION_NULL = 0;
    byte ALGO_VERSION_1 = 1;
    byte ALGO_VERSION_2 = 2;

    byte ALGO_VERSION_CURRENT = ALGO_VERSION_2;

    byte[] encode(Key key, byte[] input, boolean randomize, AlgoName algoName);

    byte[] decode(Key key, byte[] encoded, AlgoName algoName);
}
