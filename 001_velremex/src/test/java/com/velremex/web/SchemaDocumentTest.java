/*
 * Covers the schema registry and the document endpoints built on it. SCHEMA marks fields as
 * tangled, fpt_number, view_masked or plain string. PEOPLE is encoded under that schema through
 * /encode and decoded through /decode in the CLEAR, MASKED, TANGLED and REDACTED views. Further
 * tests check that nested and null entries keep their JSON shape through a round trip, and that an
 * uploaded file encodes to text and decodes to its original bytes under a name with the same
 * extension.
 */
package com.velremex.web;

import static org.assertj.core.api.Assertions.assertThat;

import com.velremex.ServiceTest;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

class SchemaDocumentTest extends ServiceTest {

    /**
     * The view_masked field stays clear when encoded but is masked or tangled on decode, while the
     * string field passes through.
     */
    private static final Map<String, Object> SCHEMA = Map.of("mappings", Map.of("properties", Map.of(
            "name", Map.of("type", "tangled_keyword"),
            "ssn", Map.of("type", "fpt_number"),
            "ip", Map.of("type", "tangled_ip"),
            "born", Map.of("type", "tangled_date"),
            "age", Map.of("type", "tangled_integer"),
            "note", Map.of("type", "view_masked"),
            "city", Map.of("type", "string"))));

    /**
     * The two people include a negative age and nine-digit SSNs, which fpt_number must keep nine
     * digits long.
     */
    private static final List<Map<String, Object>> PEOPLE = List.of(
            Map.of("name", "Alice", "ssn", "123456789", "ip", "10.1.2.3", "born", "1990-05-17", "age", 34, "note", "hush", "city", "Oslo"),
            Map.of("name", "Bob", "ssn", "987654321", "ip", "10.9.8.7", "born", "1985-01-02", "age", -3, "note", "quiet", "city", "Rome"));

    /**
     * Each instance uses a random name, so runs do not collide in the registry.
     */
    private final String name = "people_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);

    @Test
    void schemaRegistryStoresListsReadsAndDeletes() {
        assertThat(http.postForObject("/schema/{n}/1.0", SCHEMA, Map.class, name).get("result")).isEqualTo(SCHEMA);
        assertThat(http.getForObject("/schemas", String.class)).contains("\"name\":\"" + name + "\"");
        assertThat(http.getForObject("/schema/{n}/1.0", Map.class, name).get("result")).isEqualTo(SCHEMA);

        // A name with anything other than letters, digits and underscore is refused, and so is a
        // version with anything other than digits and dots.
        assertThat(http.postForObject("/schema/bad-name!/1.0", SCHEMA, String.class)).contains("letters, numbers and underscore");
        assertThat(http.postForObject("/schema/{n}/v1", SCHEMA, String.class, name)).contains("numbers and dot");

        http.delete("/schema/{n}/1.0", name);
        // After the delete, the schema answers 404.
        assertThat(http.getForEntity("/schema/{n}/1.0", String.class, name).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void documentsEncodeAndDecodeInEachView() {
        http.postForObject("/schema/{n}/1.0", SCHEMA, Map.class, name);

        List<?> encoded = http.postForObject("/encode/{n}/1.0", PEOPLE, List.class, name);
        Map<?, ?> alice = (Map<?, ?>) encoded.get(0);
        assertThat(alice.get("name")).isNotEqualTo("Alice");
        assertThat(alice.get("ssn")).asString().hasSize(9).isNotEqualTo("123456789");
        assertThat(alice.get("city")).isEqualTo("Oslo");
        assertThat(alice.get("note")).isEqualTo("hush");

        // CLEAR must give back PEOPLE exactly, with the ages as ints again.
        assertThat(decode(encoded, "CLEAR")).isEqualTo(PEOPLE);
        Map<?, ?> masked = (Map<?, ?>) decode(encoded, "MASKED").get(0);
        // Name gives eight x's whatever its length, while note gives one x per character: "hush"
        // becomes four.
        assertThat(masked.get("name")).isEqualTo("xxxxxxxx");
        assertThat(masked.get("note")).isEqualTo("xxxx");
        Map<?, ?> tangled = (Map<?, ?>) decode(encoded, "TANGLED").get(0);
        assertThat(tangled.get("name")).isEqualTo(alice.get("name"));
        // TANGLED keeps the tangled fields as stored but tangles the view_masked note, which
        // encode left clear.
        assertThat(tangled.get("note")).isNotEqualTo("hush");
        // REDACTED turns a tangled field into an empty string.
        assertThat(((Map<?, ?>) decode(encoded, "REDACTED").get(0)).get("age")).isEqualTo("");

        // A single object, sent instead of a list, is answered as a single object.
        Map<?, ?> single = http.postForObject("/encode/{n}/1.0", Map.of("name", "Solo", "age", 1), Map.class, name);
        assertThat(single.get("age")).isNotEqualTo(1);
    }

    @Test
    @Timeout(30)
    void nestedEntriesNullsAndEntriesThatAreNoDocumentKeepTheirShape() {
        http.postForObject("/schema/{n}/1.0", SCHEMA, Map.class, name);
        // The documents go as a raw JSON string so that the exact text, with its nulls, its empty
        // object and the bare 7, can be compared after decode.
        String documents = "[{\"kids\":[{\"home\":{\"city\":\"Oslo\",\"name\":\"Kim\"},\"age\":3},{}],\"name\":null,\"city\":null},7]";

        List<?> encoded = http.postForObject("/encode/{n}/1.0", documents, List.class, name);
        assertThat(encoded).hasSize(2);
        Map<?, ?> kid = (Map<?, ?>) ((List<?>) ((Map<?, ?>) encoded.get(0)).get("kids")).get(0);
        assertThat(((Map<?, ?>) kid.get("home")).get("name")).isNotEqualTo("Kim");

        // Decode must reproduce the text exactly, field order included.
        assertThat(http.postForObject("/decode/{n}/1.0", encoded, String.class, name)).isEqualTo(documents);
    }

    private List<?> decode(List<?> encoded, String view) {
        return http.postForObject("/decode/{n}/1.0?viewtype={v}", encoded, List.class, name, view);
    }

    @Test
    void filesEncodeAndDecodeToTheSameBytes() {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // ByteArrayResource has no filename of its own, so getFilename is overridden to give the
        // multipart part a file name.
        form.add("file", new ByteArrayResource("hello file\nline two\n".getBytes()) {
            @Override
            public String getFilename() {
                return "notes.txt";
            }
        });
        String encoded = http.postForObject("/encode", form, String.class);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_PLAIN);
        ResponseEntity<byte[]> decoded = http.exchange("/decode", HttpMethod.POST, new HttpEntity<>(encoded, headers), byte[].class);
        assertThat(new String(decoded.getBody())).isEqualTo("hello file\nline two\n");
        // Only the extension of the returned name is checked, not the whole name.
        assertThat(decoded.getHeaders().getContentDisposition().getFilename()).endsWith(".txt");

        form.set("file", new ByteArrayResource("# notes".getBytes()) {
            @Override
            public String getFilename() {
                return "notes.markdown";
            }
        });
        // An extension longer than three characters must still round trip the bytes.
        String longExtension = http.postForObject("/encode", form, String.class);
        assertThat(http.exchange("/decode", HttpMethod.POST, new HttpEntity<>(longExtension, headers), byte[].class).getBody()).isEqualTo("# notes".getBytes());
    }
}
