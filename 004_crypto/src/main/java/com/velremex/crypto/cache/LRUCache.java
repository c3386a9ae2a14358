package com.velremex.crypto.cache;

import com.velremex.util.LRUAppCache;

/**
 * Keeps at most maxSize entries, evicting the least recently used.
 */
public class LRUCache<K,V> extends LRUAppCache<K,V> implements Cache<K,V> {

    public LRUCache(int maxSize) {
        super(maxSize);
    }
}
