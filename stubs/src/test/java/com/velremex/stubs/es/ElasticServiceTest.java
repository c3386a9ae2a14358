package com.velremex.stubs.es;

import com.fasterxml.jackson.databind.JsonNode;
import com.velremex.ServiceTest;

import java.io.IOException;

import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The service started on MariaDB and the Elasticsearch stand-in (in this JVM, on a free port).
 */
abstract class ElasticServiceTest extends ServiceTest {

    @DynamicPropertySource
    static void elastic(DynamicPropertyRegistry registry) throws IOException {
        ElasticStandIn elastic = ElasticStandIn.start("127.0.0.1", 0);
        registry.add("sdss.es.enabled", () -> "true");
        registry.add("sdss.es.url", elastic::url);
    }

    JsonNode post(String url, Object body) {
        return http.postForObject(url, body, JsonNode.class);
    }

    JsonNode get(String url) {
        return http.getForObject(url, JsonNode.class);
    }
}
