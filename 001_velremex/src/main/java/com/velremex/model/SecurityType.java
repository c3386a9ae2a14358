/*
 * Lists the security methods aes, fpe and hash, each with an id stored by SecurityTypeConverter
 * and a name resolved by findByType.
 */
package com.velremex.model;

import com.velremex.log.Log;
import com.velremex.util.AppArgumentException;
import com.velremex.util.ErrorCode;

public enum SecurityType {

    AES(1, "aes"),
    FPE(2, "fpe"),
    HASH(3, "hash");

    private final static Log log = Log.getLogger(SecurityType.class);

    private int id;

    private String type;

    SecurityType(int id, String type) {
        this.id = id;
        this.type = type;
    }

    /**
     * Lowercases the input before the exact match, so "FPE" yields FPE. Other names throw
     * AppArgumentException, and null fails on toLowerCase.
     */
    public static SecurityType findByType(String typeAsString) {
        log.trace("SecurityType: {}", typeAsString);

        typeAsString= typeAsString.toLowerCase(); // make case-insensitive
        for(SecurityType type : SecurityType.values()) {
            if(type.type.equals(typeAsString)){
                return type;
            }
        }

        throw new AppArgumentException(ErrorCode.UNSUPPORTED_OPERATION, "Unsupported security_type: " + typeAsString);
    }

    public String type() {return this.type;}

    public int id() {
        return this.id;
    }
}
