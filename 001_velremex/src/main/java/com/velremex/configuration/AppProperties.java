/*
 * Holds the license settings taken from sdss.license.* properties. The digest has no default, so a
 * missing property fails injection, while the type falls back to "file".
 */
package com.velremex.configuration;

import org.springframework.beans.factory.annotation.Value;

public class AppProperties {

    @Value("${sdss.license.digest}")
    private String licenseDigest;

    @Value("${sdss.license.type:file}")
    private String licenseType;


    public String getLicenseDigest() {
        return licenseDigest;
    }

    public void setLicenseDigest(String licenseDigest) {
        this.licenseDigest = licenseDigest;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }
}
