/*
 * Hands out javax.crypto Cipher objects and a SecureRandom through ThreadLocal storage. Each
 * thread lazily gets its own map and its own SecureRandom, created on first request, so no
 * instance is shared between threads.
 */
package com.velremex.crypto.alg.aes;

import com.velremex.util.AppStateException;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class CipherCache {

    private static final ThreadLocal<Map<AlgoName, Cipher>> cipherThreadLocalCache = new ThreadLocal<>();
    private static final ThreadLocal<SecureRandom> secureRandomThreadLocalCache = new ThreadLocal<>();

    static Cipher getCipherInstance(final AlgoName algoName) {

        assert algoName!=null;

        final Cipher cipher;
        try {
            if( cipherThreadLocalCache.get() == null ) {
                cipherThreadLocalCache.set(new HashMap<>());
            }
            // Every call builds a new Cipher with Cipher.getInstance and overwrites the map entry,
            // so each call returns a fresh, uninitialised instance. NoSuchAlgorithm and
            // NoSuchPadding failures surface as AppStateException.
            cipherThreadLocalCache.get().put(algoName, Cipher.getInstance(algoName.algoName));
            cipher = cipherThreadLocalCache.get().get(algoName);
        } catch ( NoSuchAlgorithmException | NoSuchPaddingException e ) {
            throw new AppStateException(e);
        }

        return cipher;
    }

    static SecureRandom getSecureRandomInstance() {
        if( secureRandomThreadLocalCache.get() == null ) {
            secureRandomThreadLocalCache.set(new SecureRandom());
        }
        return secureRandomThreadLocalCache.get();
    }
}
