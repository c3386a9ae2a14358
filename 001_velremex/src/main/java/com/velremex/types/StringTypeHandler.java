package com.velremex.types;

import com.velremex.crypto.CryptoEngine;
import com.velremex.crypto.CryptoResult;
import com.velremex.crypto.Field;
import com.velremex.log.Log;
import com.velremex.model.TangleType;

/**
 * Handler for KEYWORD values; only the forward form of the engine result is stored.
 */
public class StringTypeHandler implements TypeHandler {
    private static final Log log = Log.getLogger(StringTypeHandler.class);

    @Override
    public String encrypt(TangleType type, String indexName, String fieldName, String value, CryptoEngine engine) {
        log.trace("encrypt: {},{}", indexName, fieldName);
        CryptoResult<String, String> cryptoResult = engine.encrypt(Field.of(indexName, fieldName), value);
        // A null engine result becomes null rather than an error.
        return cryptoResult != null ? cryptoResult.getForward() : null;
    }

    @Override
    public String decrypt(TangleType type, String indexName, String fieldName, String value, CryptoEngine engine) {
        log.trace("decrypt: {},{}", indexName, fieldName);
        // Expects the forward form that encrypt stored: the same for the same value, so SQL can
        // compare it.
        return engine.decrypt(Field.of(indexName, fieldName), value, false);
    }
}
