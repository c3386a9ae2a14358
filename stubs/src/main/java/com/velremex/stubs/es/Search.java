/*
 * Stands in for Elasticsearch's search and delete by query over indices with the maker's plugin's
 * field types: the queries the service builds (term, prefix, wildcard, match_phrase,
 * match_phrase_prefix incl. the ".suffix" sub-field, range, bool must/must_not, exists), sort, from
 * and size, evaluated on the values the documents were given.
 */
package com.velremex.stubs.es;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.net.InetAddresses;
import com.velremex.model.TangleType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

class Search {

    private static final String SUFFIX = ".suffix";

    /**
     * Dates as the mappings give them: strict_date_optional_time and "yyyy-MM-dd HH:mm:ss".
     */
    private static final DateTimeFormatter DATES = new DateTimeFormatterBuilder()
            .appendPattern("uuuu-MM-dd['T'HH:mm:ss[.SSS][XXX]]")
            .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
            .parseDefaulting(ChronoField.OFFSET_SECONDS, 0)
            .toFormatter();

    static ObjectNode search(List<ElasticStandIn.Index> indices, JsonNode body) {
        long start = System.currentTimeMillis();
        List<Map.Entry<ElasticStandIn.Index, ElasticStandIn.Doc>> hits = matching(indices, body.path("query"));
        for (JsonNode sort : body.path("sort")) {
            String field = sort.fieldNames().next();
            Comparator<Map.Entry<ElasticStandIn.Index, ElasticStandIn.Doc>> order = Comparator.comparing(
                    hit -> hit.getValue().clear.path(field).asText(null),
                    Comparator.nullsLast((a, b) -> compare(indices.get(0).type(field), a, b)));
            hits.sort("desc".equals(sort.path(field).path("order").asText()) ? order.reversed() : order);
        }
        int from = body.path("from").asInt(0);
        int size = body.path("size").asInt(10);
        ObjectNode answer = ElasticStandIn.MAPPER.createObjectNode();
        answer.with("hits").with("total").put("value", hits.size()).put("relation", "eq");
        for (Map.Entry<ElasticStandIn.Index, ElasticStandIn.Doc> hit : hits.subList(Math.min(from, hits.size()), Math.min(from + size, hits.size()))) {
            answer.with("hits").withArray("hits").addObject().put("_index", hit.getKey().name)
                    .put("_id", hit.getValue().id).set("_source", hit.getValue().source);
        }
        return answer.put("took", System.currentTimeMillis() - start).put("timed_out", false);
    }

    static ObjectNode deleteByQuery(List<ElasticStandIn.Index> indices, JsonNode body) {
        long start = System.currentTimeMillis();
        List<Map.Entry<ElasticStandIn.Index, ElasticStandIn.Doc>> hits = matching(indices, body.path("query"));
        for (Map.Entry<ElasticStandIn.Index, ElasticStandIn.Doc> hit : hits) {
            if (hit.getKey().readOnly()) {
                throw new ElasticStandIn.EsException(403, "cluster_block_exception",
                        "index [" + hit.getKey().name + "] blocked by: [FORBIDDEN/5/index read-only (api)];");
            }
        }
        hits.forEach(hit -> hit.getKey().docs.remove(hit.getValue()));
        ObjectNode answer = ElasticStandIn.MAPPER.createObjectNode().put("took", System.currentTimeMillis() - start);
        answer.put("total", hits.size()).put("deleted", hits.size()).withArray("failures");
        return answer;
    }

    private static List<Map.Entry<ElasticStandIn.Index, ElasticStandIn.Doc>> matching(List<ElasticStandIn.Index> indices, JsonNode query) {
        List<Map.Entry<ElasticStandIn.Index, ElasticStandIn.Doc>> hits = new ArrayList<>();
        for (ElasticStandIn.Index index : indices) {
            index.docs.stream().filter(doc -> matches(index, doc.clear, query)).forEach(doc -> hits.add(Map.entry(index, doc)));
        }
        return hits;
    }

    /**
     * A missing query matches every document.
     */
    private static boolean matches(ElasticStandIn.Index index, ObjectNode doc, JsonNode query) {
        if (query.isMissingNode() || query.isEmpty()) {
            return true;
        }
        String kind = query.fieldNames().next();
        JsonNode args = query.get(kind);
        if ("bool".equals(kind)) {
            for (JsonNode must : clauses(args.path("must"))) {
                if (!matches(index, doc, must)) {
                    return false;
                }
            }
            for (JsonNode mustNot : clauses(args.path("must_not"))) {
                if (matches(index, doc, mustNot)) {
                    return false;
                }
            }
            return true;
        }
        if ("exists".equals(kind)) {
            return doc.hasNonNull(args.path("field").asText());
        }
        String field = args.fieldNames().next();
        JsonNode spec = args.get(field);
        boolean suffix = field.endsWith(SUFFIX);
        String name = suffix ? field.substring(0, field.length() - SUFFIX.length()) : field;
        if (!doc.hasNonNull(name)) {
            return false;
        }
        String value = doc.get(name).asText();
        String type = index.type(name);
        switch (kind) {
            case "term":
                return compare(type, value, operand(spec, "value")) == 0;
            case "prefix":
                return value.startsWith(operand(spec, "value"));
            case "wildcard":
                return wildcard(operand(spec, "value")).matcher(value).matches();
            case "match_phrase":
                return phrase(tokens(value), tokens(operand(spec, "query")), false, false);
            case "match_phrase_prefix":
                // the suffix sub-field holds each value reversed: the phrase's first term is a suffix
                return phrase(tokens(value), tokens(operand(spec, "query")), !suffix, suffix);
            case "range":
                return (!spec.has("gt") || compare(type, value, spec.get("gt").asText()) > 0)
                        && (!spec.has("gte") || compare(type, value, spec.get("gte").asText()) >= 0)
                        && (!spec.has("lt") || compare(type, value, spec.get("lt").asText()) < 0)
                        && (!spec.has("lte") || compare(type, value, spec.get("lte").asText()) <= 0);
            default:
                throw new ElasticStandIn.EsException(400, "parsing_exception", "unknown query [" + kind + "]");
        }
    }

    private static List<JsonNode> clauses(JsonNode node) {
        List<JsonNode> clauses = new ArrayList<>();
        if (node.isArray()) {
            node.forEach(clauses::add);
        } else if (node.isObject()) {
            clauses.add(node);
        }
        return clauses;
    }

    private static String operand(JsonNode spec, String name) {
        return spec.isObject() ? spec.path(name).asText() : spec.asText();
    }

    /**
     * Orders two values as the field's type does: numbers, dates and IPs by value, the rest as text.
     */
    private static int compare(String type, String a, String b) {
        TangleType tangleType = TangleType.findByType(type);
        if (tangleType == TangleType.NUMBER_TANGLED) {
            return new BigDecimal(a).compareTo(new BigDecimal(b));
        }
        if (tangleType == TangleType.DATE_TANGLED || "date".equals(type)) {
            return Long.compare(millis(a), millis(b));
        }
        if (tangleType == TangleType.IP_TANGLED) {
            return new BigInteger(1, InetAddresses.forString(a).getAddress())
                    .compareTo(new BigInteger(1, InetAddresses.forString(b).getAddress()));
        }
        return a.compareTo(b);
    }

    private static long millis(String date) {
        return OffsetDateTime.parse(date.replace(' ', 'T'), DATES).toInstant().toEpochMilli();
    }

    private static Pattern wildcard(String pattern) {
        return Pattern.compile(Arrays.stream(pattern.split("((?<=[*?])|(?=[*?]))"))
                .map(part -> "*".equals(part) ? ".*" : "?".equals(part) ? "." : Pattern.quote(part))
                .collect(Collectors.joining()), Pattern.DOTALL);
    }

    /**
     * The standard analyzer's terms: lower-cased runs of letters and digits.
     */
    private static List<String> tokens(String text) {
        return Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
                .filter(token -> !token.isEmpty()).collect(Collectors.toList());
    }

    /**
     * The phrase's terms in a row; the last one may be a prefix, or the first one a suffix.
     */
    private static boolean phrase(List<String> text, List<String> phrase, boolean lastPrefix, boolean firstSuffix) {
        for (int at = 0; !phrase.isEmpty() && at + phrase.size() <= text.size(); at++) {
            boolean found = true;
            for (int i = 0; i < phrase.size() && found; i++) {
                String term = text.get(at + i);
                String wanted = phrase.get(i);
                found = lastPrefix && i == phrase.size() - 1 ? term.startsWith(wanted)
                        : firstSuffix && i == 0 ? term.endsWith(wanted) : term.equals(wanted);
            }
            if (found) {
                return true;
            }
        }
        return false;
    }
}
