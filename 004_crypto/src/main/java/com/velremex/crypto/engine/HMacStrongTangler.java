/*
 * Applies the keyed CryptoUtil.messageDigest in place of encryption. Forward and reverse strings
 * go through doStrong's overlapping, length-prefixed fragments, and the shuffled string is
 * digested whole. untangle is not supported.
 */
package com.velremex.crypto.engine;

import com.velremex.crypto.CryptoResult;
import com.velremex.crypto.alg.aes.CryptoUtil;
import com.velremex.crypto.key.Key;

public class HMacStrongTangler extends AbstractBaseStrongTangler {

    @Override
    public CryptoResult<String, String> tangle(Key key, CryptoResult<String, String> input) {
        // Each getter call recomputes its digest from input; nothing is cached.
        return new CryptoResult<String, String>() {

            @Override
            public String getForward() {
                return doStrong(key, input.getForward(), PLAIN_TEXT_TO_TANGLE_RATIO, FRAGMENT_LENGTH, CryptoUtil::messageDigest);
            }

            @Override
            public String getShuffled() {
                return CryptoUtil.messageDigest(key, input.getShuffled());
            }

            @Override
            public String getReverse() {
                return doStrong(key, input.getReverse(), PLAIN_TEXT_TO_TANGLE_RATIO, FRAGMENT_LENGTH, CryptoUtil::messageDigest);
            }
        };
    }

    /**
     * Always throws UnsupportedOperationException, whatever the arguments.
     */
    @Override
    public String untangle(Key key, String input, boolean shuffled) {
        throw new UnsupportedOperationException();
    }

    /**
     * Empty, like the AES variant, so the base assertions are skipped.
     */
    @Override
    public void validateParams(Key key, String input, int tangleSize, int strongFragmentLength) {
    }

}
