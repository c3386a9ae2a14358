package com.velremex.crypto.key;

import com.velremex.util.AppArgumentException;
import com.velremex.util.ErrorCode;
import com.velremex.util.MapperUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class can be used to parse a json
 * string and produce a {@link KeyRing} object.
 */
public class KeyRingParser {
    /**
     * Parses an input string and creates a {@link KeyRing}
     *
     * @param jsonAsString the input string
     * @return the {@link KeyRing}
     */
    public KeyRing parse(String jsonAsString) {
        // Null or empty input is rejected before any JSON parsing.
        if (MapperUtils.isNullOrEmpty(jsonAsString)) {
            throw new AppArgumentException(ErrorCode.INVALID_LENGTH, "Input can't be null or empty");
        }
        JSONObject root = new JSONObject(jsonAsString);
        // "master" is optional. When it is absent, null is passed on to the decoder.
        String masterBase64 = root.optString("master", null);
        JSONArray jsonArray = root.optJSONArray("keys");
        // "strict" defaults to false when absent.
        boolean strict = root.optBoolean("strict");

        String defaultBase64 = null;
        String activeName = null;
        Map<String, String> keys = new HashMap<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject keyObject = jsonArray.getJSONObject(i);
                String indexName = keyObject.getString("name");
                // org.json's getString throws if an entry lacks "name" or "key".
                String keyBase64 = keyObject.getString("key");
                boolean isDefault = keyObject.optBoolean("default");
                // If several entries are marked default, the last one becomes the active key and
                // name.
                if (isDefault) {
                    defaultBase64 = keyBase64;
                    activeName = indexName;
                }
                // A repeated name rejects the whole document, even after earlier entries have been
                // read.
                if (keys.containsKey(indexName)) {
                    throw new AppArgumentException(ErrorCode.INVALID_VALUE, "Duplicate entries found for " + indexName);
                }
                keys.put(indexName, keyBase64);
            }
        }
        return buildKeyRing(masterBase64, defaultBase64, keys, strict, activeName);
    }

    /**
     * Builds a {@link KeyRing} using the specified inputs
     *
     * @param masterBase64 the master key
     * @param defaultBase64 the default key
     * @param keysBase64 the named keys
     * @param strict  mode
     * @param activeName the name of the active key
     * @return a keyring
     */
    public KeyRing buildKeyRing(String masterBase64, String defaultBase64, Map<String, String> keysBase64, boolean strict, String activeName) {
        byte [] master = MapperUtils.base64Decode(masterBase64);
        byte [] def = MapperUtils.base64Decode(defaultBase64);
        Map<String, byte []> keys = new HashMap<>();
        for (Map.Entry<String, String> entry: keysBase64.entrySet()) {
            keys.put(entry.getKey(), MapperUtils.base64Decode(entry.getValue()));
        }
        // activeName and the default key stay null when no entry is marked default.
        return new SimpleKeyRing(master, keys, def, strict, activeName);
    }
}
