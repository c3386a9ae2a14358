package com.velremex.crypto.key;

/**
 * Abstraction representing the vault.
 *
 */
public interface SeedStore {
    /**
     * Fetch the default seed
     * @return the default key
     */
    byte [] fetchSeed();

    /**
     *  Fetch a field level key from the seed store
     *
     * @param fieldIndex the field name used to lookup the specific key
     * @return the field specific key
     */
    default byte[]  fetchSeedFor(String fieldIndex) {
        // Stores that support per-field keys must override this method. The default always throws.
        throw new UnsupportedOperationException();
    }

    /**
     * The name of the active
     * key
     * @return the active seed name
     */
    default String activeSeedName ()
    {
        // Stores that name their active seed must override this method.
        throw new UnsupportedOperationException();
    }
}
