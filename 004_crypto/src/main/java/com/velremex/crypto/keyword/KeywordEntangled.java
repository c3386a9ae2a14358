/*
 * Carries the three strings of one keyword entanglement: the unshuffled forward form, a shuffled
 * form and the reversed form, returned through the CryptoResult getters.
 */
package com.velremex.crypto.keyword;

import com.velremex.crypto.CryptoResult;

/**
 * Result of {@link KeywordEntanglement} has input string value
 * translated to a Lucky13 Charset string.
 *
 */
public class KeywordEntangled implements CryptoResult<String, String> {
    private String unshuffled;
    private String shuffled;
    private String reverse;

    public KeywordEntangled(String unshuffled, String shuffled, String reverse) {
        this.unshuffled = unshuffled;
        this.shuffled = shuffled;
        this.reverse = reverse;
    }

    @Override
    public String getForward() {
        return unshuffled;
    }

    @Override
    public String getShuffled() {
        return shuffled;
    }

    @Override
    public String getReverse() {
        return reverse;
    }

    /**
     * Only the forward and shuffled forms appear, separated by a tab, and the reverse form is left
     * out.
     */
    @Override
    public String toString() {
        return unshuffled + '\t' + shuffled;
    }
}
