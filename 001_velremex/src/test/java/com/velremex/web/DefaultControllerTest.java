/*
 * Exercises the value endpoints over HTTP: each POST wraps its input as {"input": ...} and reads
 * the "result" map, which the tests key by the value sent. Round trips send values to a forward
 * path, then send the result map's values to the reverse path and expect the originals back in
 * order. Other tests run date round trips from many threads at once, check masking and the GET
 * forms of tangle and untangle, and check the error answers for an unknown type and a bad IP.
 */
package com.velremex.web;

import static org.assertj.core.api.Assertions.assertThat;

import com.velremex.ServiceTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

class DefaultControllerTest extends ServiceTest {

    /**
     * Only the "result" entry of the answer is returned; the rest of the body is dropped.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> post(String path, Object input) {
        Map<String, Object> answer = http.postForObject(path, Map.of("input", input), Map.class);
        return (Map<String, Object>) answer.get("result");
    }

    /** Tangles the values, untangles the results and expects the values back. */
    private void roundTrip(String type, String forward, String reverse, List<?> values) {
        Map<String, Object> tangled = post("/" + type + "/" + forward, values);
        assertThat(tangled).hasSize(values.size());
        // The tangled forms go back in the order of the map's values, so containsExactlyElementsOf
        // passes only if the answer map keeps the order the values were sent in.
        Map<String, Object> untangled = post("/" + type + "/" + reverse, new ArrayList<>(tangled.values()));
        assertThat(untangled.values()).as(type).containsExactlyElementsOf(values);
    }

    @Test
    void everyTypeRoundTrips() {
        roundTrip("keyword", "tangle", "untangle", List.of("alice", "bob"));
        roundTrip("keyword2", "tangle", "untangle", List.of("alice", "bob"));
        // Negatives and Integer.MIN_VALUE cover the sign and the lowest int.
        roundTrip("integer", "tangle", "untangle", List.of(5, -1, -123456, Integer.MIN_VALUE));
        roundTrip("ip", "tangle", "untangle", List.of("10.0.0.1", "2001:db8::1"));
        roundTrip("text", "tangle", "untangle", List.of("Grüße 東京", "hello"));
        roundTrip("date", "tangle", "untangle", List.of("2024-02-29", "1969-07-20"));
        roundTrip("aes", "encrypt", "decrypt", List.of("secret one", "two"));
        roundTrip("fpe", "encrypt", "decrypt", List.of("Hello World!", "abc"));
        roundTrip("fpenumber", "encrypt", "decrypt", List.of("4111111111111111", "123"));
    }

    @Test
    void datesTangledAtOnceRoundTrip() throws Exception {
        ExecutorService requests = Executors.newFixedThreadPool(16);
        List<Future<List<Object>>> answers = new ArrayList<>();
        for (int day = 1; day <= 28; day++) {
            for (int month = 1; month <= 12; month++) {
                // The day doubles as the two-digit year: day 3 and month 11 give "2003-11-03", so
                // the loops submit 28 × 12 = 336 distinct dates.
                String date = String.format("20%02d-%02d-%02d", day, month, day);
                answers.add(requests.submit(() -> {
                    // The answer map is keyed by the value sent, so get(date) picks out its
                    // tangled form and get(tangled) picks out the untangled one.
                    Object tangled = post("/date/tangle", date).get(date);
                    return List.of(date, post("/date/untangle", tangled).get(tangled));
                }));
            }
        }
        for (Future<List<Object>> answer : answers) {
            // Each pair is [sent date, untangled date]; get() waits for the worker and rethrows
            // its failure as an ExecutionException.
            assertThat(answer.get().get(1)).isEqualTo(answer.get().get(0));
        }
        requests.shutdown();
    }

    @Test
    void singleValuesAndMasks() {
        assertThat(post("/keyword/masked", "alice")).containsEntry("alice", "xxxxx");
        // One x per character here: "alice" gives five and "secret" gives six.
        assertThat(http.getForObject("/keyword/masked/secret", Map.class).get("result")).isEqualTo(Map.of("secret", "xxxxxx"));

        Map<?, ?> tangled = (Map<?, ?>) http.getForObject("/tangle?value=alice&type=keyword", Map.class).get("result");
        String form = (String) tangled.get("alice");
        // The tangled form is passed as a URI variable, so RestTemplate encodes it into the query
        // string.
        Map<?, ?> untangled = (Map<?, ?>) http.getForObject("/untangle?value={v}&type=keyword", Map.class, form).get("result");
        assertThat(untangled.get(form)).isEqualTo("alice");
    }

    @Test
    void unknownTypesAndBadValuesGiveTheErrorAnswer() {
        // An unknown type answers 500 with a body that starts with "[Error]".
        ResponseEntity<String> unknown = http.getForEntity("/tangle?value=x&type=nope", String.class);
        assertThat(unknown.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(unknown.getBody()).startsWith("[Error]");

        ResponseEntity<String> badIp = http.postForEntity("/ip/tangle", Map.of("input", "not-an-ip"), String.class);
        assertThat(badIp.getBody()).contains("not an IP string literal");

        HttpHeaders html = new HttpHeaders();
        html.setAccept(List.of(MediaType.TEXT_HTML));
        // Even when the client asks for text/html, the error body must carry the markup as given
        // and come back as text/plain.
        ResponseEntity<String> markup = http.exchange("/ip/tangle", HttpMethod.POST, new HttpEntity<>(Map.of("input", "<b>x</b>"), html), String.class);
        assertThat(markup.getBody()).contains("<b>x</b>");
        assertThat(markup.getHeaders().getContentType().isCompatibleWith(MediaType.TEXT_PLAIN)).isTrue();
    }
}
