/*
 * Adds a second layer, keyed by a derived key, over a keyword-tangled result, and removes that
 * layer from tangled text.
 */
package com.velremex.crypto.engine;

import com.velremex.crypto.CryptoResult;
import com.velremex.crypto.key.Key;

public interface KeywordTangler {
    CryptoResult<String, String> tangle(Key derivedKey, CryptoResult<String, String> cryptoResult);

    String untangle(Key derivedKey, String tangledText, boolean shuffled);
}
