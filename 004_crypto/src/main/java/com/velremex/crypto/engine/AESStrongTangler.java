/*
 * Encrypts the forward and reverse strings as overlapping fragments, each prefixed by its
 * two-digit hex length, through doStrong with CryptoUtil.encrypt. The shuffled string is encrypted
 * whole in one call. untangle uses the shuffled flag to pick the matching decryption path.
 */
package com.velremex.crypto.engine;

import com.velremex.crypto.CryptoResult;
import com.velremex.crypto.alg.aes.CryptoUtil;
import com.velremex.crypto.key.Key;

public class AESStrongTangler extends AbstractBaseStrongTangler {

    
    public AESStrongTangler() {
    }
    
    @Override
    public CryptoResult<String,String> tangle(Key key, CryptoResult<String,String> input) {
        // The anonymous result computes nothing up front: each getter call reruns the encryption
        // on the input's current value.
        return new CryptoResult<String,String> (){

            @Override
            public String getForward() {
                return doStrong(key, input.getForward(), PLAIN_TEXT_TO_TANGLE_RATIO, FRAGMENT_LENGTH, CryptoUtil::encrypt);
            }

            @Override
            public String getShuffled() {
                return CryptoUtil.encrypt(key, input.getShuffled());
            }

            @Override
            public String getReverse() {
                return doStrong(key, input.getReverse(), PLAIN_TEXT_TO_TANGLE_RATIO, FRAGMENT_LENGTH, CryptoUtil::encrypt);
            }
        };
    }

    @Override
    public String untangle(Key key, String input, boolean shuffled) {

        String source;
        if (shuffled) {
            source = CryptoUtil.decrypt(key, input);
        } else {
            source = doStrongReversal(key, input, PLAIN_TEXT_TO_TANGLE_RATIO, FRAGMENT_LENGTH, CryptoUtil::decrypt);
        }
        return source;
    }
    
    
    /**
     * Overrides the base checks with an empty body, so the assertions on key, tangleSize and
     * fragment length are not run here.
     */
    @Override
    public void validateParams(Key key, String input, int tangleSize, int strongFragmentLength) {
    }
    
}
