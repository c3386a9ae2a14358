package com.velremex.stubs.es;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

class SecureVaultTest extends ElasticServiceTest {

    @Test
    void storesOnEveryRoute() {
        String guid = post("/secure/store?value=alice&field_name=name", null).at("/result/guid").asText();
        assertThat(guid).startsWith("tn:");
        assertThat(post("/secure/store?value=alice&field_name=name", null).at("/result/guid").asText()).isEqualTo(guid);

        // its ciphertext outgrows the vault's column: the text table holds it
        String longValue = "L".repeat(300);
        String longGuid = post("/secure/store/v1?field_name=note", entity(longValue, MediaType.TEXT_PLAIN)).at("/result/guid").asText();
        assertThat(get("/secure/retrieve?view=clear&guid=" + longGuid).at("/result/0/secure_keyword").asText()).isEqualTo(longValue);

        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", file("file one"));
        String fileGuid = post("/secure/store", form).at("/result/guid").asText();
        assertThat(get("/secure/retrieve?view=clear&guid=" + fileGuid).at("/result/0/secure_base64").asText()).isEqualTo(base64("file one"));

        JsonNode integer = post("/secure/store/v2", Map.of("value", "42", "data_type", "integer", "fields", List.of("tangled_integer")));
        assertThat(integer.at("/result/tangled_integer").isNumber()).isTrue();

        LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("secureInput", entity("{\"data_type\":\"base64\",\"field_name\":\"doc\"}", MediaType.APPLICATION_JSON));
        parts.add("file", file("file two"));
        assertThat(post("/v2/secure/store", parts).at("/result/guid").asText()).startsWith("tn:");

        JsonNode bulk = post("/v2/secure/store/bulk", List.of(
                Map.of("value", "The quick brown fox", "data_type", "text"),
                Map.of("value", "bob", "data_type", "tiny_keyword", "fields", List.of("tangled_keyword2", "tangled_keyword3", "tangled_keyword4")),
                Map.of("value", base64("bytes"), "data_type", "base64"),
                Map.of("value", "10.0.0.7", "data_type", "ip", "fields", List.of("tangled_ip")),
                Map.of("value", "2021-06-15", "data_type", "date", "fields", List.of("tangled_date")),
                Map.of("value", "2021-06-15 10:11:12", "data_type", "date_no_millis", "fields", List.of("tangled_date_seconds")),
                Map.of("value", "x", "data_type", "float")));
        assertThat(bulk.findValues("result")).hasSize(6);
        assertThat(bulk.at("/1/result/tangled_keyword2").asText()).isNotEmpty();
        assertThat(bulk.at("/6/error_code").asText()).isEqualTo("UNSUPPORTED_OPERATION");
    }

    @Test
    void retrievesByGuidInEachViewAndByTangledValue() {
        JsonNode stored = post("/v2/secure/store/bulk", List.of(
                Map.of("value", "10.9.8.7", "data_type", "ip", "fields", List.of("tangled_ip")),
                Map.of("value", "2020-02-29", "data_type", "date", "fields", List.of("tangled_date")),
                Map.of("value", "2020-02-29 23:59:58", "data_type", "date_no_millis", "fields", List.of("tangled_date_seconds")),
                Map.of("value", "-7", "data_type", "integer", "fields", List.of("tangled_integer"))));
        String guid = stored.at("/0/result/guid").asText();

        assertThat(get("/secure/retrieve?view=clear&guid=" + guid).at("/result/0/secure_ip").asText()).isEqualTo("10.9.8.7");
        assertThat(get("/secure/retrieve?guid=" + guid).at("/result/0/secure_ip").asText()).isEqualTo("xxxxxxxx");
        assertThat(get("/secure/retrieve/v1?view=tangled&guid=" + guid).at("/result/0/secure_ip").asText()).isNotIn("10.9.8.7", "xxxxxxxx");

        List<String> dataTypes = List.of("ip", "date", "date_no_millis", "integer");
        List<String> fields = List.of("tangled_ip", "tangled_date", "tangled_date_seconds", "tangled_integer");
        List<String> clear = List.of("10.9.8.7", "2020-02-29", "2020-02-29 23:59:58", "-7");
        for (int i = 0; i < dataTypes.size(); i++) {
            JsonNode result = stored.get(i).get("result");
            String tangled = result.get(fields.get(i)).asText();
            JsonNode found = post("/secure/retrieve/v2", Map.of("value", tangled, "data_type", dataTypes.get(i), "view", "clear"));
            assertThat(found.at("/result/0/guid").asText()).isEqualTo(result.get("guid").asText());
            assertThat(found.at("/result/0/secure_" + dataTypes.get(i)).asText()).isEqualTo(clear.get(i));
        }

        JsonNode bulk = post("/v2/secure/retrieve/bulk", List.of(Map.of("guid", guid, "view", "clear"), Map.of("guid", "tn:none")));
        assertThat(bulk.at("/0/result/0/secure_ip").asText()).isEqualTo("10.9.8.7");
        assertThat(bulk.at("/1/error_code").asText()).isEqualTo("NOT_FOUND");
    }

    @Test
    void deletesSeveralGuids() {
        String first = post("/secure/store?value=gone-1", null).at("/result/guid").asText();
        String second = post("/secure/store?value=gone-2", null).at("/result/guid").asText();

        ResponseEntity<JsonNode> deleted = http.exchange("/secure/delete/v2", HttpMethod.DELETE,
                entity(Map.of("guids", List.of(first, second, "tn:none")), MediaType.APPLICATION_JSON), JsonNode.class);

        assertThat(deleted.getBody().findValuesAsText("error_code")).containsExactly("SUCCESS", "SUCCESS", "NOT_FOUND");
        assertThat(get("/secure/retrieve?guid=" + first).at("/result")).isEmpty();
        assertThat(get("/secure/search?search_type=prefix&value=gone").at("/result")).isEmpty();
    }

    @Test
    void searchesEachTypeInEachView() {
        post("/v2/secure/store/bulk", List.of(Map.of("value", "alpha-one"), Map.of("value", "alpha-two"), Map.of("value", "beta-one"),
                Map.of("value", "ab12", "data_type", "tiny_keyword"), Map.of("value", "zz99", "data_type", "tiny_keyword"),
                Map.of("value", "5", "data_type", "integer"), Map.of("value", "15", "data_type", "integer"),
                Map.of("value", "1990-01-01", "data_type", "date"), Map.of("value", "1992-12-31", "data_type", "date"),
                Map.of("value", "A slow brownish cat sleeps", "data_type", "text")));

        assertThat(values(get("/secure/search?search_type=term&value=alpha-one&view=clear"), "secure_keyword")).containsExactly("alpha-one");
        assertThat(values(get("/secure/search?search_type=prefix&value=alpha&view=clear"), "secure_keyword")).containsExactly("alpha-one", "alpha-two");
        assertThat(values(get("/secure/search?search_type=suffix&value=one"), "secure_keyword")).containsExactly("xxxxxxxx", "xxxxxxxx");
        assertThat(values(get("/secure/search?search_type=wildcard&data_type=tiny_keyword&value=b1&view=clear"), "secure_tiny_keyword")).containsExactly("ab12");
        assertThat(values(get("/secure/search?search_type=match_phrase&data_type=text&value=brownish cat&view=redacted"), "secure_text")).containsExactly("");
        assertThat(values(get("/secure/search?search_type=match_phrase_prefix&data_type=text&value=slow bro&view=clear"), "secure_text")).hasSize(1);
        assertThat(values(get("/secure/search?search_type=match_phrase_suffix&data_type=text&value=wnish cat&view=clear"), "secure_text")).hasSize(1);
        assertThat(values(get("/secure/search?search_type=range&data_type=integer&gt=5&lte=15&view=clear"), "secure_integer")).containsExactly("15");
        assertThat(values(get("/secure/search?search_type=range&data_type=date&gte=1990-01-01&lt=1992-12-31&view=clear"), "secure_date")).containsExactly("1990-01-01");
        assertThat(values(get("/secure/search?search_type=term&data_type=integer&value=5&view=tangled"), "secure_integer")).doesNotContain("5").hasSize(1);

        JsonNode page = post("/secure/search/v2", Map.of("search_type", "prefix", "value", "alpha", "view", "clear", "from", 1, "size", 1));
        assertThat(values(page, "secure_keyword")).containsExactly("alpha-two");
        assertThat(page.at("/metadata/total").asInt()).isEqualTo(2);
    }

    @Test
    void searchRefusesATypeItsDataTypeDoesNotAllowAndBothLowerBounds() {
        ResponseEntity<String> wildcard = http.getForEntity("/secure/search?search_type=wildcard&value=a", String.class);
        assertThat(wildcard.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(wildcard.getBody()).contains("Unsupported: search_type=wildcard for data_type=keyword");

        assertThat(http.postForObject("/v2/secure/search", Map.of("search_type", "range", "data_type", "integer", "gt", "1", "gte", "2"), String.class))
                .contains("Provide either gt OR gte in the request");
    }

    private static List<String> values(JsonNode answer, String field) {
        return answer.get("result").findValuesAsText(field);
    }

    private static <T> HttpEntity<T> entity(T body, MediaType type) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(type);
        return new HttpEntity<>(body, headers);
    }

    private static ByteArrayResource file(String content) {
        return new ByteArrayResource(content.getBytes(StandardCharsets.UTF_8)) {
            // Spring's own ByteArrayResource reports no file name (null from getFilename); this
            // subclass returns file.txt instead, so when the resource goes into a multipart form,
            // Spring's form writer can give the part a filename in its Content-Disposition header.
            @Override
            public String getFilename() {
                return "file.txt";
            }
        };
    }

    private static String base64(String content) {
        return Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8));
    }
}
