/*
 * Minimal key-value store contract: get a value by key, or put one.
 */
package com.velremex.crypto.cache;

public interface Cache<K,V> {
    
    V get(K key);
    
    void put(K key, V value);
}
