/*
 * Keyed lookup whose LRUCacheManager implementation calls function(arg1, arg2) on a cache miss.
 */
package com.velremex.crypto.cache;

import java.util.function.BiFunction;

public interface CacheManager<K,V> {

    <T,U> V get(K key, BiFunction<T,U, V> function, T arg1, U arg2);
}
