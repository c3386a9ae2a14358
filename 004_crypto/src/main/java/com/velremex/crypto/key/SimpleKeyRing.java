/*
 * Holds a master seed, an active seed and named per-index keys, and wipes them on zeroize or
 * close. Both constructors copy the master and active arrays, but the named-key map and its arrays
 * are kept exactly as passed. Every accessor returns the stored array itself rather than a copy,
 * so zeroizing also clears arrays that callers and the map's creator still hold.
 */
package com.velremex.crypto.key;

import com.velremex.crypto.Zeroizable;
import com.velremex.util.AppArgumentException;
import com.velremex.util.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SimpleKeyRing implements KeyRing, Zeroizable, AutoCloseable {
    private byte[] masterSeed;
    private Map<String, byte[]> keys = Collections.emptyMap();
    private byte[] activeSeed;
    private boolean strict;
    private String activeName;

    /**
     * Only the active seed is set: master stays null, keys stays the empty map and strict lookups
     * are off.
     */
    public SimpleKeyRing(byte[] activeSeed) {
        this.activeSeed = activeSeed!=null?Arrays.copyOf(activeSeed, activeSeed.length): null;
    }

    public SimpleKeyRing(byte[] masterSeed, Map<String, byte[]> keys, byte[] activeSeed, boolean strict, String activeName) {
        this.masterSeed = masterSeed!=null?Arrays.copyOf(masterSeed, masterSeed.length): null;
        this.keys = keys;
        this.activeSeed = activeSeed!=null?Arrays.copyOf(activeSeed, activeSeed.length): null;
        this.strict = strict;
        this.activeName = activeName;
    }

    @Override
    public byte[] masterKey() {
        return masterSeed;
    }

    @Override
    public byte[] activeKey() {
        return activeSeed;
    }

    /**
     * A null or empty name yields the active seed. A name absent from the map throws in strict
     * mode and otherwise falls back to the active seed, so a missing name x with strict false
     * returns activeKey().
     */
    public byte[] getKeyByNameNew(String name) {
        if (name == null || name.length() == 0) {
            return activeSeed;
        }
        byte[] value = keys.get(name);
        if (value == null) {
            if (strict) {
                throw new AppArgumentException(ErrorCode.NOT_FOUND, "Index level key missing for: " + name);
            }
            value = activeKey();
        }
        return value;
    }

    @Override
    public byte[] getKeyByName(String name) {
        return name != null ? keys.get(name) : null;
    }

    @Override
    public String[] ids() {
        List<String> keyNames = new ArrayList<>(keys.keySet());
        return keyNames.toArray(new String[0]);
    }

    @Override
    public void zeroize() {
        if (masterSeed != null) {
            Arrays.fill(masterSeed, (byte) 0);
        }
        if (activeSeed != null) {
            Arrays.fill(activeSeed, (byte) 0);
        }
        if (keys != null) {
            for (byte[] contents : keys.values()) {
                Arrays.fill(contents, (byte) 0);
            }
        }
    }

    @Override
    public void close() throws Exception {
        // Used with try-with-resources, this wipes every seed when the block ends.
        zeroize();
    }

    @Override
    public String activeKeyName() {
        return activeName;
    }
}
