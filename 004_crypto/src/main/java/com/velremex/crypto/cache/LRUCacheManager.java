package com.velremex.crypto.cache;

import com.velremex.log.Log;

import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiFunction;

/**
 * Hits share the read lock; only a miss takes the write lock, so concurrent hits don't block each
 * other.
 */
public class LRUCacheManager<K,V> implements CacheManager<K,V>{

    private static final Log log = Log.getSecureLogger(LRUCacheManager.class);

    private Cache<K,V> cache;
    
    private final ReentrantReadWriteLock readWriteLock;
    
    public LRUCacheManager() {
        this.cache = new LRUCache<>(100);

        this.readWriteLock = new ReentrantReadWriteLock();
    }
    @Override
    public <T,U> V get(K key, BiFunction<T,U, V> function, T arg1, U arg2) {
        this.readWriteLock.readLock().lock();
        V value = this.cache.get(key);

        try {
            if (value == null) {
                // ReentrantReadWriteLock cannot upgrade a read lock, so it must be released first;
                // locking the write lock while holding the read lock would deadlock.
                this.readWriteLock.readLock().unlock();
                this.readWriteLock.writeLock().lock();
                try {
                    // Recheck state because another thread might have
                    // acquired write lock and changed state before we did.
                    value = this.cache.get(key);
                    if (value == null) {
                        if (log.isTraceEnabled()) {
                            log.trace("Value for key {} is not in cache", key);
                        }
                        // Runs while holding the write lock, so all other callers wait until it
                        // returns; a key is computed by one thread at a time.
                        value = function.apply(arg1, arg2);
                        this.cache.put(key, value);
                        if (log.isTraceEnabled()) {
                            log.trace("Added to cache ({}, {})", key, value);
                        }
                    } else {
                        if (log.isTraceEnabled()) {
                            log.trace("Already in cache after 2nd attempt ({}, {})", key, value);
                        }
                    }
                } finally {
                    // Downgrade: the read lock is taken again before this unlock, also when
                    // function throws, so the outer finally still has a read lock to release.
                    this.readWriteLock.readLock().lock();
                    this.readWriteLock.writeLock().unlock(); // Unlock write lock, still hold read
                }
            }

            if (log.isTraceEnabled()) {
                log.trace("In cache ({}, {})", key, value);
            }
        } finally {
            this.readWriteLock.readLock().unlock();
        }

        return value;
    }
}
