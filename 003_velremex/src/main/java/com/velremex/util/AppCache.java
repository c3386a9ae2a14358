package com.velremex.util;

public interface AppCache<K, V> {
    public void put(K k, V v);

    public V get(K k);

    public boolean contains(K k);

    /**
     * Creates an LRU cache holding at most the given number of entries.
     *
     * @param maxSize the maximum number of entries.
     * @return a new cache.
     */
    public static <K, V> AppCache<K, V> create(int maxSize) {
        // Every call builds a separate cache. No entries are shared between calls.
        return new LRUAppCache<>(maxSize);
    }
}
