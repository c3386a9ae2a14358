/*
 * Delegates every call to a wrapped shuffler and changes only byte array results, and only while
 * the active flag is set.
 */
package com.velremex.crypto.alg.shuffler;

import com.velremex.crypto.Version;
import com.velremex.crypto.util.ObjectArray;

/**
 * When active, prepends the current serializable version byte to the
 *  shuffled bytes and strips it again before unshuffling.
 */
public class VersionInjector implements Shuffler {

    private Shuffler base;

    /**
     * This is false until setActive is called. shuffle and unshuffle must see the same setting, or
     * unshuffle strips a data byte or passes the version byte on to the base.
     */
    private boolean active;

    public void setActive(boolean active) {
        this.active = active;
    }

    public VersionInjector(Shuffler base) {
        this.base = base;
    }

    @Override
    public void shuffle(ObjectArray input) {
        base.shuffle(input);
    }

    @Override
    public void unshuffle(ObjectArray input) {
        base.unshuffle(input);
    }

    @Override
    public byte[] shuffle(byte[] input) {
        byte[] shuffled = base.shuffle(input);
        if (!active)
            return shuffled;

        if (shuffled == null || shuffled.length == 0)
            return shuffled;
        // For a base output of [a, b] the result is [version, a, b]; a null or empty output gets
        // no version byte.
        byte[] versioned = new byte[shuffled.length + 1];
        versioned[0] = Version.getCurrent().getSerializableVersion();
        System.arraycopy(shuffled, 0, versioned, 1, shuffled.length);
        return versioned;
    }

    @Override
    public byte[] unshuffle(byte[] input) {
        if (!active)
            return base.unshuffle(input);

        if (input == null || input.length == 0)
            return input;

        byte shuffled[] = new byte[input.length - 1];
        System.arraycopy(input,1, shuffled, 0, shuffled.length);
        return base.unshuffle(shuffled);
    }
}
