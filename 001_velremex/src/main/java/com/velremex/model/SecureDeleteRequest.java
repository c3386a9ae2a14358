/*
 * Request body listing the guids to delete, read from and written to the guids key, with the
 * element type left to the caller.
 */
package com.velremex.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class SecureDeleteRequest<T> {
    @JsonProperty("guids")
   private List<T> guids;

    public SecureDeleteRequest(){}

    public SecureDeleteRequest(List<T> guids){
        this.guids = guids;
    }

    public List<T> getGuids() {
        return guids;
    }

    public void setGuids(List<T> guids) {
        this.guids = guids;
    }
}
