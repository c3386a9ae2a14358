/*
 * Converts numeric text to and from its format-preserving form through two engine calls, ignoring
 * the type, index and field names.
 */
package com.velremex.types;

import com.velremex.crypto.CryptoEngine;
import com.velremex.log.Log;
import com.velremex.model.TangleType;

public class FPTNumericTypeHandler implements TypeHandler {
    private static final Log log = Log.getLogger(FPTNumericTypeHandler.class);

    @Override
    public String encrypt(TangleType type, String indexName, String fieldName, String value, CryptoEngine engine) {
        // The value is passed as text; any parsing or validation happens inside the engine.
        return engine.ptNumberToFpe(value);
    }

    @Override
    public String decrypt(TangleType type, String indexName, String fieldName, String value, CryptoEngine engine) {
        log.trace("decrypt: {},{}", indexName, fieldName);
        return engine.fpeToPTNumber(value);
    }
}
