package com.velremex.crypto.key;

import com.velremex.crypto.Configuration;
import com.velremex.crypto.Field;
import com.velremex.crypto.alg.kd.CounterKDF;
import com.velremex.crypto.alg.kd.KeyDerivator;
import com.velremex.crypto.util.ByteConverter;
import com.velremex.log.Log;
import com.velremex.util.AppArgumentException;
import com.velremex.util.ErrorCode;

/**
 * Field Level Key Generator: derives a key per field from the
 * index level key, falling back to the active seed.
 */
public class FieldKeyGenerator implements KeyGenerator {
    private static final CounterKDF COUNTER_KDF = new CounterKDF(CounterKDF.Algorithm.HMAC_SHA256);
    private static final Log log = Log.getLogger(FieldKeyGenerator.class);

    private KeyDerivator keyDerivator;
    private SeedStore seedStore;

    public FieldKeyGenerator(SeedStore seedStore, KeyDerivator keyDerivator) {
        this.seedStore = seedStore;
        this.keyDerivator = keyDerivator;
    }

    public FieldKeyGenerator(SeedStore seedStore) {
        this(seedStore, COUNTER_KDF);
    }

    @Override
    public Key defaultKey() {
        return new BytesKey(seedStore.fetchSeed());
    }

    @Override
    public Key createKeyForField(String fieldName) {
        return derive(seedStore.fetchSeed(), fieldName);
    }

    @Override
    public Key createKeyForField(Field field) {
        log.debug("[FKG] {}", field);

        validate(field);

        byte[] original = seedStore.fetchSeedFor(field.indexName());

        if (original == null) {
            log.debug("[FKG] Fallback key for: {}", field);
            // no index level key, so fallback to the old key strategy
            return backwardCompatibleFieldKey();
        } else {
            log.debug("[FKG] Index specific key. Deriving field level key for: {}", field);
            // we have an index level key, so derive the field level key from it
            return derive(original, field.fieldName());
        }
    }

    public Key derive(byte[] original, String fieldName) {
        assert original != null : "original can't be null";
        assert fieldName != null : "fieldName can't be null";

        byte[] derivedSeed = keyDerivator.derive(original, ByteConverter.utf8StringToBytes(fieldName), original.length);

        return new BytesKey(derivedSeed);
    }

    public void validate(Field field) {
        if (field.indexName() == null) {
            if (field.fieldName() != null) {
                //  inconsistent set
                throw new AppArgumentException(ErrorCode.INVALID_VALUE, "index name is null and field name is not. " + field);
            }
        } else if (field.fieldName() == null) {
            // field level name is missing
            throw new AppArgumentException(ErrorCode.NULL_VALUE, "fieldName can't be null");
        }
    }

    public Key backwardCompatibleFieldKey() {
        return derive(seedStore.fetchSeed(), Configuration.getDefaultFieldIdx());
    }

    /**
     * name associated to the key used for encrypting new data
     *
     * @return name of the active seed
     */
    @Override
    public String activeKeyName() {
        return seedStore.activeSeedName();
    }
}
