/*
 * Lists job states with ids persisted by StatusConverter and lowercase names resolved by
 * findByType.
 */
package com.velremex.model;

import com.velremex.log.Log;
import com.velremex.util.AppArgumentException;
import com.velremex.util.ErrorCode;

public enum Status {

    STARTED(1, "started"),
    /**
     * The name uses a hyphen, so "IN-PROGRESS" resolves here but "in_progress" is rejected.
     */
    IN_PROGRESS(2, "in-progress"),
    FAILED(3, "failed"),
    COMPLETED(4, "completed");

    private final static Log log = Log.getLogger(Status.class);

    private int id;

    private String type;

    Status(int id, String type) {
        this.id = id;
        this.type = type;
    }

    /**
     * Lowercases, then matches exactly; unmatched names throw AppArgumentException with
     * ErrorCode.UNSUPPORTED_OPERATION.
     */
    public static Status findByType(String typeAsString) {
        log.trace("Status: {}", typeAsString);

        typeAsString= typeAsString.toLowerCase(); // make case-insensitive
        for(Status type : Status.values()) {
            if(type.type.equals(typeAsString)){
                return type;
            }
        }

        throw new AppArgumentException(ErrorCode.UNSUPPORTED_OPERATION, "Unsupported status: " + typeAsString);
    }

    public String type() {return this.type;}

    public int id() {
        return this.id;
    }
}
