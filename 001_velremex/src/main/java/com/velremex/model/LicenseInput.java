/*
 * Jackson fills the three strings through the no-arg constructor and the setters, by the JSON
 * names given on the fields. No value is checked here, so an empty string passes as is and callers
 * see whatever the body held.
 */
package com.velremex.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request body for storing a license. Absent fields stay null.
 */
public class LicenseInput {

    @JsonProperty("client")
    private String client;

    @JsonProperty("license")
    private String license;

    @JsonProperty("signature")
    private String signature;

    public LicenseInput() {
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

}
