/*
 * Key-value cache contract whose static factory builds an LRUAppCache of the given maximum size.
 */
package com.velremex.util;

public interface AppCache<K, V> {

    void put(K key, V value);

    V get(K key);

    boolean contains(K key);

    void clear();

    Iterable<K> allKeys();

    static <K, V> AppCache<K, V> create(int maxSize) {
        return new LRUAppCache<>(maxSize);
    }

}
