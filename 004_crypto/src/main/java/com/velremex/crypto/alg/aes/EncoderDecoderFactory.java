/*
 * Picks the codec for a version byte, given directly when encoding or read from the encrypted data
 * when decoding. One shared instance of each codec and of the factory is created at class load and
 * returned to every caller.
 */
package com.velremex.crypto.alg.aes;

import com.velremex.util.AppArgumentException;

public class EncoderDecoderFactory {
    private static final EncoderDecoder V1 = new EncoderDecoderV1();
    private static final EncoderDecoder V2 = new EncoderDecoderV2();

    private static final EncoderDecoderFactory instance = new EncoderDecoderFactory();

    public static EncoderDecoderFactory getInstance() {
        return instance;
    }

    public EncoderDecoder fetchByData(final byte[] encoded) {
        // The version is parsed from the data by BaseEncoderDecoder, so the result depends on that
        // layout.
        final byte version = BaseEncoderDecoder.parseAlgoVersion(encoded);
        return fetchByVersion(version);
    }

    public EncoderDecoder fetchByVersion(final byte version) {
        final EncoderDecoder encoderDecoder;

        switch (version) {
            // Version 0 and the current version 2 both get V2; version 1 gets V1; any other byte
            // throws AppArgumentException.
            case EncoderDecoder.ALGO_VERSION_NULL:
            case EncoderDecoder.ALGO_VERSION_CURRENT:
                encoderDecoder = V2;
                break;
            case EncoderDecoder.ALGO_VERSION_1:
                encoderDecoder = V1;
                break;
            default:
                throw new AppArgumentException("Invalid Version: " + version);
        }
        return encoderDecoder;
    }

    public boolean isSupportedVersion() {
        return true;
    }
}
