/*
 * Stores an int as base64 text: the value is parsed, tangled into a long, shuffled to bytes and
 * encoded, while decrypt reverses these steps.
 */
package com.velremex.types;

import com.velremex.crypto.CryptoEngine;
import com.velremex.log.Log;
import com.velremex.model.TangleType;
import com.velremex.util.AppStateException;
import com.velremex.util.MapperUtils;

public class NumberTypeHandler implements TypeHandler {
    private static final Log log = Log.getLogger(NumberTypeHandler.class);

    @Override
    public String encrypt(TangleType type, String indexName, String fieldName, String value, CryptoEngine engine) {
        log.trace("encrypt: {},{}", indexName, fieldName);
        // Text that is not an integer, or is outside int range such as "3000000000", throws
        // NumberFormatException.
        int intVal = Integer.parseInt(value);
        long encrypted = engine.tangleInteger(intVal);
        // shuffleLong turns the tangled long into the byte array that is encoded below.
        byte[] shuffled = engine.shuffleLong(encrypted);
        return MapperUtils.base64Encode(shuffled);
    }

    @Override
    public Object decrypt(TangleType type, String indexName, String fieldName, String value, CryptoEngine engine) {
        log.trace("decrypt: {},{}", indexName, fieldName);

        byte[] bytes = MapperUtils.base64Decode(value);
        if (bytes == null) {
            //It should not happen
            throw new AppStateException("Invalid base64 value");
        }

        // deShuffleLong must run on the decoded bytes before untangling, the reverse of the order
        // used in encrypt.
        long deShuffledLong = engine.deShuffleLong(bytes);
        int intVal = engine.untangleInteger(deShuffledLong);

        // The result is a boxed Integer, not text, unlike the String that encrypt returns.
        return intVal;
    }
}
