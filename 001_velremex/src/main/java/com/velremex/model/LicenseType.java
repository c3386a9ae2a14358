/*
 * Lists the license sources, file or db, and resolves a case-insensitive name to a constant.
 */
package com.velremex.model;

import com.velremex.log.Log;
import com.velremex.util.AppArgumentException;
import com.velremex.util.ErrorCode;

public enum LicenseType {
    FILE("file"),
    DB("db");

    private final static Log log = Log.getLogger(LicenseType.class);

    private String type;

    LicenseType(String type) {
        this.type = type;
    }

    public String type() {
        return this.type;
    }

    /**
     * Lowercases the name and returns the constant with that exact type string, so "DB" yields DB.
     * Any other name throws AppArgumentException, and null fails on toLowerCase.
     */
    public static LicenseType findByType(String name) {
        log.trace("LicenseType: {}", name);

        name= name.toLowerCase(); // make case-insensitive
        for(LicenseType type : LicenseType.values()) {
            if(type.type.equals(name)){
                return type;
            }
        }

        throw new AppArgumentException(ErrorCode.UNSUPPORTED_OPERATION, "Unsupported license type: " + name);
    }
}
