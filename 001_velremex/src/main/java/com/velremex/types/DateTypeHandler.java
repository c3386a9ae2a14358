/*
 * Stores a date as base64 text: the value is parsed with the formatter for its TangleType into
 * epoch milliseconds, tangled as a number, byte-shuffled and encoded. Decrypt runs the same steps
 * in reverse order and formats the millisecond value back with that type's formatter.
 */
package com.velremex.types;

import com.velremex.crypto.CryptoEngine;
import com.velremex.log.Log;
import com.velremex.model.TangleType;
import com.velremex.util.AppArgumentException;
import com.velremex.util.AppStateException;
import com.velremex.util.DateUtil;
import com.velremex.util.MapperUtils;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DateTypeHandler implements TypeHandler {
    private static final Log log = Log.getLogger(DateTypeHandler.class);

    @Override
    public String encrypt(TangleType type, String indexName, String fieldName, String value, CryptoEngine engine) {
        log.trace("encrypt: {},{}", indexName, fieldName);
        try {
            // The pattern depends on the type, so a STRICT_DATE value must be written in that
            // type's format or parsing fails.
            SimpleDateFormat sdf = DateUtil.fetchFormatter(type);
            long longVal = sdf.parse(value).getTime();
            BigInteger encrypted = engine.tangleLong(longVal);
            byte[] shuffled = engine.shuffle(encrypted.toByteArray());
            return MapperUtils.base64Encode(shuffled);
        } catch (ParseException e) {
            // Unparseable text is reported as an argument error rather than a checked
            // ParseException.
            throw new AppArgumentException(e);
        }
    }

    @Override
    public String decrypt(TangleType type, String indexName, String fieldName, String value, CryptoEngine engine) {
        log.trace("decrypt: {},{}", indexName, fieldName);

        byte[] bytes = MapperUtils.base64Decode(value);
        // A null result from base64Decode means the stored text could not be decoded.
        if (bytes == null) {
            //It should not happen
            throw new AppStateException("Invalid base64 value");
        }

        byte[] deShuffledBytes = engine.deShuffle(bytes);
        // The bytes must be de-shuffled before they are rebuilt into a BigInteger, mirroring
        // encrypt, which tangled first and shuffled after.
        long untangleLong = engine.untangleLong(new BigInteger(deShuffledBytes));

        SimpleDateFormat sdf = DateUtil.fetchFormatter(type);
        // DateFormat.format accepts the long as a Number of milliseconds, so the result is the
        // formatter's own rendering rather than the original input text.
        return sdf.format(untangleLong);
    }
}
