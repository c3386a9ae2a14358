/*
 * Fixed crypto defaults exposed through static getters: the default field index name, a maximum
 * value length of 1024, and HMAC-SHA256 as the default HKDF algorithm; the singleton holds no
 * state.
 */
package com.velremex.crypto;

import com.velremex.crypto.alg.kd.HKDF;

public class Configuration {

    public static final Configuration INSTANCE = new Configuration();

    private static final String DEFAULT_FIELD_IDX = "defaultFieldIdx";
    private static final int MAX_VALUE_LENGTH = 1024;

    private Configuration() {
    }

    /**
     * @return default field index
     */
    public static String getDefaultFieldIdx() {
        return DEFAULT_FIELD_IDX;
    }

    public static int getMaxValueLength() {
        return MAX_VALUE_LENGTH;
    }

    public static HKDF.Algorithm getDefaultAlgorithm() {
        return HKDF.Algorithm.HMAC_SHA256;
    }
}
