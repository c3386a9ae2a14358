package com.velremex.crypto.key;

import com.velremex.crypto.CryptoModule;
import com.velremex.crypto.Field;

/**
 * The KeyGenerator interface provides a common interface for generating
 * {@link Key} objects on fields.
 */
public interface KeyGenerator {
    /**
     * The default key
     *
     * @return a default key
     */
    Key defaultKey();

    /**
     * Create a key for the specified fieldIndex
     *
     * @param fieldIndex the name of the field
     * @return a key
     */
    Key createKeyForField(String fieldIndex);

    /**
     * Create a key for the specified fieldIndex
     *
     * @param field the named field
     * @return a key
     */
    default Key createKeyForField(Field field) {
        // Implementations that take Field objects must override this method. Otherwise the call
        // fails.
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the name of the active key
     *
     * @return name of key
     */
    default String activeKeyName() {
        // Implementations that report an active key name must override this method.
        throw new UnsupportedOperationException();
    }

    /**
     * Gets a checksum of the keys in use
     *
     * @return checksum of the keys
     */
    default String keysChecksum() {
        // Implementations that report a checksum must override this method.
        throw new UnsupportedOperationException();
    }

    @Deprecated
    static KeyGenerator getInstance() {
        // Each call returns a new generator wired to CryptoModule's seed store.
        AlgoKeyGenerator keyGenerator = new AlgoKeyGenerator();
        keyGenerator.setSeedStore(CryptoModule.createSeedStore());
        return keyGenerator;
    }
}
