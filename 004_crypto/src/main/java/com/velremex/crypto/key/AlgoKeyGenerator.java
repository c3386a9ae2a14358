/*
 * Derives a key per field name by running the key derivator over the seed store's active seed,
 * using the name's UTF-8 bytes as context and an output as long as the seed. The constructors that
 * take no store leave seedStore null, so setSeedStore must be called before any key is requested.
 */
package com.velremex.crypto.key;

import com.velremex.crypto.Field;
import com.velremex.crypto.alg.kd.CounterKDF;
import com.velremex.crypto.alg.kd.KeyDerivator;
import com.velremex.crypto.util.ByteConverter;
import com.velremex.inject.Inject;
import com.velremex.log.Log;

/**
 * Algorithm Key generator utilize a Key Derivation Function (KDF) to
 * derive an independent key for a field level/niveau.
 */
public class AlgoKeyGenerator implements KeyGenerator {
    private static final Log log = Log.getLogger(AlgoKeyGenerator.class);
    private static final CounterKDF COUNTER_KDF = new CounterKDF(CounterKDF.Algorithm.HMAC_SHA256);

    private SeedStore seedStore;

    private BytesKey defaultKey;

    private KeyDerivator keyDerivator;

    public AlgoKeyGenerator(SeedStore seedStore) {
        this(seedStore, COUNTER_KDF);
    }

    public AlgoKeyGenerator(SeedStore seedStore, KeyDerivator keyDerivator) {
        this.seedStore = seedStore;
        this.keyDerivator = keyDerivator;
    }

    public AlgoKeyGenerator() {
        this(COUNTER_KDF);
    }

    public AlgoKeyGenerator(KeyDerivator keyDerivator) {
        this.keyDerivator = keyDerivator;
    }

    // Getter and Setter for seedStore
    public SeedStore getSeedStore() {
        return seedStore;
    }

    @Inject
    public void setSeedStore(SeedStore seedStore) {
        this.seedStore = seedStore;
    }

    /*
     * Lazy initialization of the defaultKey
     */
    @Override
    public Key defaultKey() {
        // Cached on first call and never refreshed, so later changes to the store's active seed
        // don't reach the default key; createKeyForField, by contrast, fetches the seed on each
        // call.
        if (defaultKey == null) {
            defaultKey = new BytesKey(seedStore.fetchSeed());
        }

        return defaultKey;
    }

    @Override
    public Key createKeyForField(String field) {
        byte[] originalSeed = seedStore.fetchSeed();

        byte[] derivedSeed = keyDerivator.derive(originalSeed, ByteConverter.utf8StringToBytes(field), originalSeed.length);

        return new BytesKey(derivedSeed);
    }

    @Override
    public Key createKeyForField(Field field) {
        log.debug("[AKG] Field: {}", field);
        // Only the field name feeds derivation; the index name is ignored.
        return createKeyForField(field.fieldName());
    }
}
