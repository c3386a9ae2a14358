/*
 * JSON input holding index settings, which so far is only a refresh interval read from and written
 * to the refresh_interval_seconds key.
 */
package com.velremex.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class IndexSettingsInput {

    /**
     * Refresh interval in seconds
     */
    @JsonProperty("refresh_interval_seconds")
    private Integer refreshIntervalSeconds;

    /**
     * The no-argument constructor lets Jackson create the object before setting fields; an absent
     * key leaves the interval null.
     */
    public IndexSettingsInput() {
    }

    public IndexSettingsInput(Integer refreshIntervalSeconds) {
        this.refreshIntervalSeconds = refreshIntervalSeconds;
    }

    public Integer getRefreshIntervalSeconds() {
        return refreshIntervalSeconds;
    }

    public void setRefreshIntervalSeconds(Integer refreshIntervalSeconds) {
        this.refreshIntervalSeconds = refreshIntervalSeconds;
    }

}
