/*
 * Runs several shufflers as one. shuffle applies them in the given order, and unshuffle applies
 * their inverses from last to first using a reversed copy built once in the constructor, so each
 * stage is undone only after the stages that ran after it. Byte array input is not supported.
 */
package com.velremex.crypto.alg.shuffler;

import com.velremex.crypto.util.ObjectArray;
import com.velremex.util.AppArgumentException;
import com.velremex.util.AppStateException;
import com.velremex.util.ErrorCode;

public class ShufflerChain implements Shuffler {

    private final Shuffler[] shufflers;
    private final Shuffler[] reverseShufflers;

    /**
     * The varargs array is stored as given; a null or empty set is rejected.
     */
    public ShufflerChain(Shuffler... shufflers) {
        if (shufflers == null || shufflers.length == 0)
            throw new AppArgumentException(ErrorCode.NULL_VALUE, "The given set of shufflers cannot be empty.");
        this.shufflers = shufflers;
        int len = shufflers.length;
        reverseShufflers = new Shuffler[len];

        for (int i = 0; i < len; i++) {
            reverseShufflers[len - i - 1] = shufflers[i];
        }
    }

    @Override
    public void shuffle(ObjectArray input) {
        for (Shuffler shuffler:shufflers) {
            shuffler.shuffle(input);
        }
    }

    @Override
    public void unshuffle(ObjectArray input) {
        for (Shuffler shuffler:reverseShufflers) {
            shuffler.unshuffle(input);
        }
    }

    @Override
    public byte[] shuffle(byte[] input) {
        throw new AppStateException(ErrorCode.UNSUPPORTED_METHOD, "Unsupported method");
    }

    @Override
    public byte[] unshuffle(byte[] input) {
        throw new AppStateException(ErrorCode.UNSUPPORTED_METHOD, "Unsupported method");
    }
}
