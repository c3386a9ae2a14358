/*
 * Passes values through unchanged in both directions; TypeHandlerFactory uses it for VIEW_MASKED
 * columns.
 */
package com.velremex.types;

import com.velremex.crypto.CryptoEngine;
import com.velremex.log.Log;
import com.velremex.model.TangleType;

public class NoopTypeHandler implements TypeHandler {
    private static final Log log = Log.getLogger(NoopTypeHandler.class);

    @Override
    public Object encrypt(TangleType type, String indexName, String fieldName, String value, CryptoEngine engine) {
        log.trace("encrypt: {},{}", indexName, fieldName);
        // No engine call is made, so the engine argument may be null here.
        return value;
    }

    @Override
    public Object decrypt(TangleType type, String indexName, String fieldName, String value, CryptoEngine engine) {
        log.trace("decrypt: {},{}", indexName, fieldName);
        return value;
    }

}
