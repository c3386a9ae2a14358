/*
 * Uses FPEncryption as the strong tangling layer: the forward and reverse texts are encrypted in
 * fragments through the base class's doStrong helpers, while the shuffled text is encrypted whole.
 */
package com.velremex.crypto.fpe;

import com.velremex.crypto.CryptoResult;
import com.velremex.crypto.engine.AbstractBaseStrongTangler;
import com.velremex.crypto.key.Key;
import com.velremex.log.Log;

public class FPEStrongTangler extends AbstractBaseStrongTangler
{
    private static final Log log = Log.getLogger(FPEStrongTangler.class);

    /**
     * The returned result computes each getter lazily from tangled, so every call reruns the
     * encryption with the same key.
     */
    @Override
    public CryptoResult<String, String> tangle(Key key, CryptoResult<String, String> tangled)
    {
        return new CryptoResult<String, String>()
        {
            @Override
            public String getForward()
            {
                return doStrong(key, tangled.getForward(), PLAIN_TEXT_TO_TANGLE_RATIO, FRAGMENT_LENGTH, FPEncryption::encrypt);
            }

            @Override
            public String getShuffled()
            {
                return FPEncryption.encrypt(key, tangled.getShuffled());
            }

            @Override
            public String getReverse()
            {
                return doStrong(key, tangled.getReverse(), PLAIN_TEXT_TO_TANGLE_RATIO, FRAGMENT_LENGTH, FPEncryption::encrypt);
            }
        };
    }

    /**
     * The shuffled flag must match how the text was produced: true decrypts it whole, false undoes
     * the fragment-wise encryption.
     */
    @Override
    public String untangle(Key key, String strongTangledText, boolean shuffled)
    {
        if (shuffled)
        {
            return FPEncryption.decrypt(key, strongTangledText);
        }

        return doStrongReversal(key, strongTangledText, PLAIN_TEXT_TO_TANGLE_RATIO, FRAGMENT_LENGTH, FPEncryption::decrypt);
    }
}
