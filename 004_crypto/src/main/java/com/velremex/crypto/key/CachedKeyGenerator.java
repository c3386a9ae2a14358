/*
 * Wraps another key generator and keeps per-Field keys in an AppCache created with capacity 2000,
 * while every other call passes straight to the wrapped generator. Only the Field overload of
 * createKeyForField reads or fills the cache; the String overload always delegates.
 */
package com.velremex.crypto.key;

import com.velremex.crypto.Field;
import com.velremex.crypto.Zeroizable;
import com.velremex.util.AppCache;

public class CachedKeyGenerator implements KeyGenerator, Zeroizable {
    private static final int CAPACITY = 2000;

    private KeyGenerator baseKeyGenerator;
    private AppCache<Field, Key> keyCache;

    public CachedKeyGenerator(KeyGenerator baseKeyGenerator) {
        this.baseKeyGenerator = baseKeyGenerator;
        this.keyCache = AppCache.create(CAPACITY);
        assert baseKeyGenerator != null;
    }

    @Override
    public Key defaultKey() {
        return baseKeyGenerator.defaultKey();
    }

    @Override
    public Key createKeyForField(String field) {
        return baseKeyGenerator.createKeyForField(field);
    }

    @Override
    public Key createKeyForField(Field field) {
        Key key = keyCache.get(field);
        // A null result is not stored, so a field with no key goes back to the base generator on
        // every call.
        if (key == null) {
            key = baseKeyGenerator.createKeyForField(field);
            if (key != null) keyCache.put(field, key);
        }
        return key;
    }

    @Override
    public String activeKeyName() {
        return baseKeyGenerator.activeKeyName();
    }

    @Override
    public String keysChecksum() {
        return baseKeyGenerator.keysChecksum();
    }

    @Override
    public void zeroize() {
        // Entries stay in the cache after zeroize; clear is what removes them.
        for (Field field : keyCache.allKeys()) {
            Key key = keyCache.get(field);
            if (key instanceof Zeroizable) ((Zeroizable) key).zeroize();
        }
    }

    public void clear() {
        keyCache.clear();
    }
}
