package com.velremex.stubs.es;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.velremex.Application;
import com.velremex.crypto.alg.aes.CryptoUtil;
import com.velremex.crypto.key.BytesKey;
import com.velremex.model.Status;
import com.velremex.schema.ReIndexRepository;
import com.velremex.service.CryptoService;
import com.velremex.service.LicenseService;
import com.velremex.util.MapperUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Key rotation on a config dir of this test's own (its JVM's): new-keyring.json keeps the dev key
 * and adds a new active one, wrapped by the same master.seed.
 */
class KeyRotationTest {

    private static final String NEW_KEY = "sdss_store_v2";

    @TempDir
    static Path config;

    @BeforeAll
    static void newKeyring() throws Exception {
        Path dev = Path.of(System.getProperty("titaniam.config.dir"));
        Files.copy(dev.resolve("master.seed"), config.resolve("master.seed"));
        ObjectNode keyring = (ObjectNode) new ObjectMapper().readTree(dev.resolve("keyring.json").toFile());
        Files.writeString(config.resolve("keyring.json"), keyring.toString());

        BytesKey master = new BytesKey(MapperUtils.base64Decode(Files.readString(dev.resolve("master.seed")).trim()));
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        ((ObjectNode) keyring.get("keys").get(0)).remove("default");
        ((ArrayNode) keyring.get("keys")).addObject().put("name", NEW_KEY)
                .put("key", MapperUtils.base64Encode(CryptoUtil.encrypt(master, true, key))).put("default", true);
        Files.writeString(config.resolve("new-keyring.json"), keyring.toString());
        System.setProperty("titaniam.config.dir", config.toString());
    }

    @Test
    void reindexesUnderTheNewKeyAndFindsTheOldRecordsAfterARestart() throws Exception {
        ElasticStandIn elastic = ElasticStandIn.start("127.0.0.1", 0);
        String guid;
        try (ConfigurableApplicationContext service = start(elastic)) {
            // a run stopped half-way leaves its task STARTED, and one runs at a time
            ReIndexRepository tasks = service.getBean(ReIndexRepository.class);
            Optional.ofNullable(tasks.findByStatus(Status.STARTED)).ifPresent(tasks::delete);
            TestRestTemplate http = http(service);
            guid = http.postForObject("/secure/store?value=before-rotation", null, JsonNode.class).at("/result/guid").asText();
            http.postForObject("/secure/store?value=7&data_type=integer", null, JsonNode.class);
            assertThat(http.postForObject("/v1/mgmt/update-index-settings", Map.of("refresh_interval_seconds", 5), JsonNode.class)
                    .at("/result").asText()).isEqualTo("Index settings updated successfully");

            String task = http.postForObject("/v1/mgmt/reindex-schedule", null, JsonNode.class).at("/result/task").asText();
            assertThat(http.postForObject("/secure/store?value=while-read-only", null, JsonNode.class).at("/message").asText())
                    .contains("cluster_block_exception");
            JsonNode status = Stream.generate(() -> http.postForObject("/v1/mgmt/reindex-status?task=" + task, null, JsonNode.class))
                    .limit(200).filter(answer -> answer.at("/result/completed").asBoolean()).findFirst().orElseThrow();
            assertThat(status.at("/result/description").asText()).isEqualTo("reindex from [sdss_store_v1] to [" + NEW_KEY + "]");
            assertThat(http.postForObject("/v1/mgmt/reindex-activate?task=" + task, null, JsonNode.class).at("/result").asText())
                    .isEqualTo("Activated Reindexing");
            assertThat(http.postForObject("/v1/mgmt/reindex-status?task=" + task, null, String.class))
                    .contains("Reindexing for key rotation is already complete for task: " + task);
            assertThat(new TestRestTemplate().getForObject(elastic.url() + "/_alias/sdss_store_prod", JsonNode.class).fieldNames())
                    .toIterable().containsExactly(NEW_KEY);
        }

        Files.copy(config.resolve("new-keyring.json"), config.resolve("keyring.json"), StandardCopyOption.REPLACE_EXISTING);
        // the settings the service decrypts take the new key's form
        CryptoService keys = new CryptoService();
        try (ConfigurableApplicationContext service = start(elastic, "--sdss.es.index_name=" + NEW_KEY,
                "--amazon.s3.access-key=" + keys.aesEncrypt("dev-access"), "--amazon.s3.secret-key=" + keys.aesEncrypt("dev-secret-key"))) {
            TestRestTemplate http = http(service);
            assertThat(http.getForObject("/secure/retrieve?view=clear&guid=" + guid, JsonNode.class).at("/result/0/secure_keyword").asText())
                    .isEqualTo("before-rotation");
            assertThat(http.getForObject("/secure/search?search_type=term&value=before-rotation&view=clear", JsonNode.class)
                    .at("/result/0/guid").asText()).isEqualTo(guid);
            assertThat(http.getForObject("/secure/search?search_type=range&data_type=integer&gte=7&lte=7&view=clear", JsonNode.class)
                    .at("/result/0/secure_integer").asText()).isEqualTo("7");
        }
    }

    private static ConfigurableApplicationContext start(ElasticStandIn elastic, String... args) {
        String[] settings = Stream.concat(Stream.of("--server.port=0", "--sdss.es.enabled=true", "--sdss.es.url=" + elastic.url()),
                Stream.of(args)).toArray(String[]::new);
        ConfigurableApplicationContext service = SpringApplication.run(Application.class, settings);
        service.getBean(LicenseService.class).setLicenseEnabled(true);
        return service;
    }

    private static TestRestTemplate http(ConfigurableApplicationContext service) {
        String port = service.getEnvironment().getProperty("local.server.port");
        return new TestRestTemplate(new RestTemplateBuilder().rootUri("http://127.0.0.1:" + port));
    }
}
