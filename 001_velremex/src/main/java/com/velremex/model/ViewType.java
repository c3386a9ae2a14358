/*
 * Lists the four view names clear, tangled, masked and redacted, and resolves request text to one
 * of them case-insensitively.
 */
package com.velremex.model;

import com.velremex.log.Log;
import com.velremex.util.AppArgumentException;
import com.velremex.util.ErrorCode;

public enum ViewType {

    CLEAR("clear"),
    TANGLED("tangled"),
    MASKED("masked"),
    REDACTED("redacted");

    private final static Log log = Log.getLogger(ViewType.class);

    private String type;

    ViewType(String type) {
        this.type = type;
    }

    public String type() {
        return this.type;
    }

    /**
     * Lowercases before matching, so "Masked" yields MASKED. Unknown names throw
     * AppArgumentException, and null fails on toLowerCase.
     */
    public static ViewType findByType(String name) {
        log.trace("ViewType: {}", name);

        name= name.toLowerCase(); // make case-insensitive
        for(ViewType type : ViewType.values()) {
            if(type.type.equals(name)){
                return type;
            }
        }

        throw new AppArgumentException(ErrorCode.UNSUPPORTED_OPERATION, "Unsupported view: " + name);
    }
}
