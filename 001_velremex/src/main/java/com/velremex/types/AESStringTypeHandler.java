/*
 * Converts text to and from its stored form through the engine's AES calls, keyed by a Field built
 * from the index and field names; the TangleType argument is not used.
 */
package com.velremex.types;

import com.velremex.crypto.CryptoEngine;
import com.velremex.log.Log;
import com.velremex.model.TangleType;

public class AESStringTypeHandler implements TypeHandler {
    private static final Log log = Log.getLogger(AESStringTypeHandler.class);

    @Override
    public String encrypt(TangleType type, String indexName, String fieldName, String value, CryptoEngine engine) {
        log.trace("encrypt: {},{}", indexName, fieldName);
        // Both directions build the same Field from indexName and fieldName, so decrypt must be
        // given the pair that was used on encrypt.
        return engine.aesEncrypt(com.velremex.crypto.Field.of(indexName, fieldName),
                value, true);
    }

    @Override
    public String decrypt(TangleType type, String indexName, String fieldName, String value, CryptoEngine engine) {
        log.trace("decrypt: {},{}", indexName, fieldName);
        return engine.aesDecrypt(com.velremex.crypto.Field.of(indexName, fieldName),
                value);
    }

}
