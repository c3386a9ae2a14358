/*
 * Builds an index settings body from the caller's input, sets only the refresh interval under a
 * nested "index" object, hands it to ESClient, and returns a fixed success message once that call
 * returns.
 */
package com.velremex.service.mgmt;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.velremex.model.IndexSettingsInput;
import com.velremex.model.TitaniamResponse;
import com.velremex.service.ESClient;

import org.springframework.beans.factory.annotation.Autowired;

public class ElasticManager {

    @Autowired
    private ESClient esClient;

    public TitaniamResponse updateIndexSettings(IndexSettingsInput indexSettingsInput) {
        ObjectNode indexNode = buildIndexSettings(indexSettingsInput);
        esClient.updateIndexSettings(indexNode);
        return new TitaniamResponse("Index settings updated successfully");
    }

    private ObjectNode buildIndexSettings(IndexSettingsInput indexSettingsInput) {
        ObjectNode indexNode = ESClient.MAPPER.createObjectNode();
        Integer refreshIntervalSeconds = indexSettingsInput.getRefreshIntervalSeconds();
        // The string is built before the null check, so null first gives "nulls" and is then
        // replaced by null; -1 stays "-1" with no unit, and 30 becomes "30s".
        String refreshInterval = refreshIntervalSeconds + "s";
        if (refreshIntervalSeconds == null) {
            refreshInterval = null;
        } else if (refreshIntervalSeconds == -1) {
            refreshInterval = String.valueOf(refreshIntervalSeconds);
        }
        indexNode.with("index")
                .put("refresh_interval", refreshInterval);
        return indexNode;
    }
}
