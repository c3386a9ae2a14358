/*
 * Stores records through /store, reads each stored object straight from the presigned URL the
 * service returns, and gets the clear values back through /retrieve. JSON and NDJSON stored
 * without a schema path come back from S3 with the keys kept and the values hidden. Stored under
 * the path of a per-run schema that marks name and ip as tangled, only those fields are hidden and
 * city stays readable.
 */
package com.velremex.web;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;

import com.velremex.ServiceTest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Needs the S3 server of scripts/s3proxy.
 */
class S3ControllerTest extends ServiceTest {

    @Test
    void storesTangledFilesInS3AndRetrievesTheClearValues() throws IOException {
        // Base-36 nanoTime gives a short key unique to the run; for example, 1000 becomes "rs".
        String id = Long.toString(System.nanoTime(), 36);
        String schema = "s3test_" + id;
        http.postForObject("/schema/" + schema + "/1.0",
                Map.of("mappings", Map.of("properties", Map.of("name", "tangled_keyword", "ip", "tangled_ip"))), Map.class);

        List<Map<String, String>> records = List.of(Map.of("name", "alice", "city", "Paris"), Map.of("name", "bob", "city", "Oslo"));
        assertThat(fetch(store("/store/" + id + ".json", records))).contains("\"city\"").doesNotContain("alice", "Paris");
        assertThat(http.getForObject("/retrieve/" + id + ".json", Map.class).get("result")).isEqualTo(records);

        String ndjson = "{\"name\":\"alice\",\"city\":\"Paris\"}\n{\"name\":\"bob\",\"city\":\"Oslo\"}\n";
        assertThat(fetch(store("/store/" + id + ".ndjson", ndjson))).hasLineCount(2).doesNotContain("alice", "Paris");
        assertThat(http.getForObject("/retrieve/" + id + ".ndjson", String.class)).isEqualTo(ndjson);

        String path = "/" + schema + "/1.0/" + id + ".ndjson";
        String documents = "{\"name\":\"alice\",\"ip\":\"10.1.2.3\",\"city\":\"Paris\"}\n"
                + "{\"name\":\"bob\",\"ip\":\"192.168.0.9\",\"city\":\"Oslo\"}\n";
        assertThat(fetch(store("/store" + path, documents))).contains("Paris").doesNotContain("alice", "10.1.2.3");
        assertThat(http.getForObject("/retrieve" + path, String.class)).isEqualTo(documents);

        // A key that was never stored answers 500 with the S3 error text after "[Error] ".
        ResponseEntity<String> missing = http.getForEntity("/retrieve/" + id + "-none.json", String.class);
        assertThat(missing.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(missing.getBody()).startsWith("[Error] The specified key does not exist");
    }

    private String store(String path, Object body) {
        return (String) http.postForObject(path, body, Map.class).get("result");
    }

    /**
     * Reads the raw object from the presigned URL without going through the service, showing what
     * S3 actually holds.
     */
    private static String fetch(String presignedUrl) throws IOException {
        try (InputStream in = new URL(presignedUrl).openStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }
}
