/*
 * Handles strong keyword values by using the engine's strongTangle and strongUntangle calls, keyed
 * by a Field built from the index and field names.
 */
package com.velremex.types;

import com.velremex.crypto.CryptoEngine;
import com.velremex.crypto.Field;
import com.velremex.log.Log;
import com.velremex.model.TangleType;

public class KeywordNTypeHandler implements TypeHandler {
    private static final Log log = Log.getLogger(KeywordNTypeHandler.class);

    @Override
    public String encrypt(TangleType type, String indexName, String fieldName, String value, CryptoEngine engine) {
        log.trace("encrypt: {},{}", indexName, fieldName);
        // Checked only when assertions are enabled with -ea; otherwise a null engine fails at the
        // next call.
        assert engine != null;
        // Only the forward form of the engine result is kept as the stored value.
        return engine.strongTangle(Field.of(indexName, fieldName), value).getForward();
    }

    @Override
    public String decrypt(TangleType type, String indexName, String fieldName, String value, CryptoEngine engine) {
        log.trace("decrypt: {},{}", indexName, fieldName);
        // Decrypt receives that forward form and passes false as the engine's flag.
        return engine.strongUntangle(Field.of(indexName, fieldName), value, false);
    }
}
