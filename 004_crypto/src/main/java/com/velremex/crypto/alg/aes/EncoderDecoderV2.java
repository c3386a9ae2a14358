/*
 * Codec for versions 2 and 0; behaviour comes from BaseEncoderDecoder.
 */
package com.velremex.crypto.alg.aes;

public class EncoderDecoderV2 extends BaseEncoderDecoder {
}
