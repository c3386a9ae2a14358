/*
 * Version 1 codec; all behaviour is inherited from BaseEncoderDecoder.
 */
package com.velremex.crypto.alg.aes;

public class EncoderDecoderV1 extends BaseEncoderDecoder {
}
