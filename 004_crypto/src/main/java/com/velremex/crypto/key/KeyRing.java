package com.velremex.crypto.key;

import com.velremex.crypto.Zeroizable;

/**
 * A key ring interface for managing keys.
 */
public interface KeyRing extends Zeroizable {
    /**
     * Fetch the master key for this ring
     * @return the master key
     */
    byte[] masterKey();

    /**
     * Get a key by the name of the key
     * @param name the id of the key
     * @return the key or null if not found
     */
    byte[] getKeyByName(String name);

    /**
     * Fetch the active key.
     * @return the active key
     */
    byte[] activeKey();

    /**
     * Return the ids of all of the keys added to the keyring
     * @return the key ids
     */
    String [] ids();

    /**
     * The name of the active key
     * @return the active key name
     */
    String activeKeyName();
}
