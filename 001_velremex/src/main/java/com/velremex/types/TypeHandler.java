/*
 * Defines the contract each type handler implements, taking text in and returning Object so that a
 * handler may produce non-String results.
 */
package com.velremex.types;

import com.velremex.crypto.CryptoEngine;
import com.velremex.model.TangleType;

public interface TypeHandler {
    public Object encrypt(TangleType type, String indexName, String fieldName, String value, CryptoEngine engine);

    public Object decrypt(TangleType type, String indexName, String fieldName, String value, CryptoEngine engine);
}
