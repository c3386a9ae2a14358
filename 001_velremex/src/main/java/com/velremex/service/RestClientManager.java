/*
 * Keeps one shared Elasticsearch RestClient and rebuilds it after it has gone unused for longer
 * than expiryTimeMillis. buildRestClient is synchronized, so the check, close and replacement of
 * the cached client happen for one caller at a time.
 */
package com.velremex.service;

import com.velremex.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.elasticsearch.client.Node;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

public class RestClientManager {
    private static final Log log = Log.getLogger(RestClientManager.class);

    /**
     * Four minutes, 240000 ms, of idle time before the client is replaced.
     */
    private static final long EXPIRY_TIME_MILLIS = 4 * 60 * 1000;

    private RestClient restClient;
    private long lastSeenTimeEpochMillis;
    private long expiryTimeMillis = EXPIRY_TIME_MILLIS;

    public void setExpiryTimeMillis(long expiryTimeMillis) {
        this.expiryTimeMillis = expiryTimeMillis;
    }

    /**
     * esUrl is used only when a new client is built; while the cached one is fresh, other URLs are
     * ignored. The timestamp is refreshed on every call, so expiry measures idle time, not age.
     */
    public synchronized RestClient buildRestClient(String[] esUrl) {
        if (restClient == null || isClientExpired()) {
            close(restClient);
            restClient = createRestClient(esUrl);
        }
        lastSeenTimeEpochMillis = System.currentTimeMillis();
        return restClient;
    }

    private RestClient createRestClient(String[] esUrl) {
        List<HttpHost> esHosts = new ArrayList<HttpHost>();
        for (int i = 0; i < esUrl.length; i++) {
            esHosts.add(HttpHost.create(esUrl[i]));
        }
        RestClientBuilder builder = RestClient.builder(esHosts.toArray(new HttpHost[esHosts.size()]));
        // Enable TCP keep-alive on the client's sockets
        builder.setHttpClientConfigCallback(httpClientBuilder -> httpClientBuilder.setDefaultIOReactorConfig(IOReactorConfig.custom().setSoKeepAlive(true).build()));
        builder.setFailureListener(new RestClient.FailureListener() {
            @Override
            public void onFailure(Node node) {
                log.warn("Failure on RestClient - {}", node);
            }
        });
        return builder.build();
    }

    /**
     * Strictly greater: last use at 0 and a call at 240000 keeps the client, while a call at
     * 240001 rebuilds it.
     */
    private boolean isClientExpired() {
        return System.currentTimeMillis() - lastSeenTimeEpochMillis > expiryTimeMillis;
    }

    private void close(RestClient client) {
        try {
            if (client != null) {
                client.close();
            }
        } catch (IOException e) {
            // A failed close is logged at trace level and does not stop the replacement client
            // from being built.
            log.trace("Unable to close restclient", e);
        }
    }
}
