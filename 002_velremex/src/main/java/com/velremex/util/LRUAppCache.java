/*
 * Keeps entries in an access-ordered LinkedHashMap wrapped as synchronized: each get or put moves
 * the key to the most recent end, and removeEldestEntry drops the oldest entry once the size
 * exceeds maxSize.
 */
package com.velremex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * AppCache that evicts the least recently used entry once it holds more than maxSize entries.
 */
public class LRUAppCache<K, V> implements AppCache<K, V> {

    private final Map<K, V> map;

    public LRUAppCache(int maxSize) {
        this.map = Collections.synchronizedMap(new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        });
    }

    @Override
    public void put(K key, V value) {
        map.put(key, value);
    }

    @Override
    public V get(K key) {
        return map.get(key);
    }

    @Override
    public boolean contains(K key) {
        return map.containsKey(key);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Iterable<K> allKeys() {
        // The keys are copied under the map's own lock, which iterating a synchronized map's view
        // requires, so callers get a snapshot.
        synchronized (map) {
            return new ArrayList<>(map.keySet());
        }
    }
}
