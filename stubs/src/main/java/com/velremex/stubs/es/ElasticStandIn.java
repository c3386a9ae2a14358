/*
 * Stands in for Elasticsearch with the maker's plugin (its field types *_tangled and its ingest
 * processors), which can't be had. It answers, in
 * memory, the requests of the service's ESClient, ESSecureService, ElasticManager and
 * ElasticReIndexManager; the plugin's tangling is done with the project's own type handlers.
 */
package com.velremex.stubs.es;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The server: pipelines, indices with their settings, mappings and aliases, documents, searches
 * and reindex tasks. Start it with {@code ElasticStandIn http://127.0.0.1:9200}.
 */
public class ElasticStandIn {

    static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final String node = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
    private final AtomicInteger counter = new AtomicInteger();
    private final Map<String, ObjectNode> pipelines = new HashMap<>();
    private final Map<String, Index> indices = new LinkedHashMap<>();
    private final Map<String, ObjectNode> tasks = new HashMap<>();
    private final Tangler tangler = new Tangler();

    public static void main(String[] args) throws IOException {
        URI url = URI.create(args.length > 0 ? args[0] : "http://127.0.0.1:9200");
        System.out.println("Elasticsearch stand-in listening on " + start(url.getHost(), url.getPort()).url());
    }

    public static ElasticStandIn start(String host, int port) throws IOException {
        return new ElasticStandIn(HttpServer.create(new InetSocketAddress(host, port), 0));
    }

    private ElasticStandIn(HttpServer server) {
        this.server = server;
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        Answer answer;
        try {
            byte[] bytes = exchange.getRequestBody().readAllBytes();
            JsonNode body = bytes.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(bytes);
            synchronized (this) {
                answer = route(method, exchange.getRequestURI(), body);
            }
        } catch (EsException e) {
            answer = e.answer();
        } catch (RuntimeException | IOException e) {
            // Any runtime error while routing, not only a malformed body, is answered here as a
            // 400 parse_exception. Elasticsearch uses parse_exception for input it cannot parse
            // and answers internal errors with 500.
            answer = new EsException(400, "parse_exception", String.valueOf(e.getMessage())).answer();
        }
        byte[] out = MAPPER.writeValueAsBytes(answer.body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer.status, "HEAD".equals(method) ? -1 : out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            if (!"HEAD".equals(method)) {
                stream.write(out);
            }
        }
    }

    private Answer route(String method, URI uri, JsonNode body) {
        String[] path = uri.getPath().substring(1).split("/");
        String route = method + " " + (path[0].startsWith("_") ? path[0] : "*")
                + (path.length > 1 ? " " + (path[1].startsWith("_") ? path[1] : "*") : "");
        switch (route) {
            case "GET _ingest *":
                return pipelines.containsKey(path[2]) ? ok(MAPPER.createObjectNode().set(path[2], pipelines.get(path[2])))
                        : new Answer(404, MAPPER.createObjectNode());
            case "PUT _ingest *":
                pipelines.put(path[2], (ObjectNode) body);
                return acknowledged();
            case "GET _alias *":
                return getAlias(path[1]);
            case "POST _aliases":
                return updateAliases(body.path("actions"));
            case "POST _reindex":
                return reindex(body.path("source").path("index").asText(), body.path("dest").path("index").asText(),
                        body.path("dest").path("pipeline").asText(null));
            case "GET _tasks *":
                if (!tasks.containsKey(path[1])) {
                    throw new EsException(404, "resource_not_found_exception", "task [" + path[1] + "] isn't running and hasn't stored its results");
                }
                return ok(tasks.get(path[1]));
            case "HEAD * _alias":
                Index index = indices.get(path[0]);
                return new Answer(index != null && index.aliases.contains(path[2]) ? 200 : 404, MAPPER.createObjectNode());
            case "GET *":
                ObjectNode found = MAPPER.createObjectNode();
                resolve(path[0]).forEach(each -> found.set(each.name, each.describe()));
                return ok(found);
            case "PUT *":
                return createIndex(path[0], body);
            case "PUT * _settings":
                resolve(path[0]).forEach(each -> each.updateSettings(body));
                return acknowledged();
            case "POST * _doc":
                ObjectNode stored = write(path[0], body.deepCopy(), query(uri, "pipeline"));
                // The answer carries only _index, _id, _version and result. Elasticsearch also
                // returns _shards, _seq_no and _primary_term.
                return new Answer(201, stored);
            case "POST * _search":
                return ok(Search.search(resolve(path[0]), body));
            case "POST * _delete_by_query":
                return ok(Search.deleteByQuery(resolve(path[0]), body));
            default:
                throw new EsException(405, "illegal_argument_exception", "no handler for " + method + " " + uri.getPath());
        }
    }

    private Answer createIndex(String name, JsonNode body) {
        if (indices.containsKey(name)) {
            throw new EsException(400, "resource_already_exists_exception", "index [" + name + "] already exists");
        }
        indices.put(name, new Index(name, body));
        ObjectNode answer = MAPPER.createObjectNode().put("acknowledged", true).put("shards_acknowledged", true);
        return ok(answer.put("index", name));
    }

    private Answer getAlias(String alias) {
        ObjectNode found = MAPPER.createObjectNode();
        indices.values().stream().filter(index -> index.aliases.contains(alias))
                .forEach(index -> found.with(index.name).with("aliases").set(alias, MAPPER.createObjectNode()));
        if (found.isEmpty()) {
            return new Answer(404, MAPPER.createObjectNode().put("error", "alias [" + alias + "] missing").put("status", 404));
        }
        return ok(found);
    }

    /**
     * All actions or none: every index is checked before any alias changes.
     */
    private Answer updateAliases(JsonNode actions) {
        for (JsonNode action : actions) {
            resolve(action.elements().next().path("index").asText());
        }
        for (JsonNode action : actions) {
            String type = action.fieldNames().next();
            Set<String> aliases = indices.get(action.path(type).path("index").asText()).aliases;
            String alias = action.path(type).path("alias").asText();
            if ("add".equals(type)) {
                aliases.add(alias);
            } else {
                aliases.remove(alias);
            }
        }
        return acknowledged();
    }

    /**
     * Indexes a document through the named pipeline; a missing index is created.
     */
    private ObjectNode write(String indexName, ObjectNode source, String pipeline) {
        Index index = indices.computeIfAbsent(indexName, name -> new Index(name, MAPPER.createObjectNode()));
        if (index.readOnly()) {
            throw new EsException(403, "cluster_block_exception", "index [" + indexName + "] blocked by: [FORBIDDEN/5/index read-only (api)];");
        }
        ObjectNode clear = source.deepCopy();
        if (pipeline != null) {
            if (!pipelines.containsKey(pipeline)) {
                throw new EsException(400, "illegal_argument_exception", "pipeline with id [" + pipeline + "] does not exist");
            }
            tangler.process(pipelines.get(pipeline), indexName, source, clear);
        }
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        // The document can be found by searches as soon as it is stored. Elasticsearch shows new
        // documents to searches only after a refresh.
        index.docs.add(new Doc(id, source, clear));
        return MAPPER.createObjectNode().put("_index", indexName).put("_id", id).put("_version", 1).put("result", "created");
    }

    /**
     * Starts the copy on a thread of its own and answers with the task id at once.
     */
    private Answer reindex(String from, String to, String pipeline) {
        // Always runs as a task and answers with its id. Elasticsearch does this only when
        // wait_for_completion=false is given; by default it answers once the copy is done, with
        // the results.
        List<Index> sources = resolve(from);
        String id = node + ":" + counter.incrementAndGet();
        ObjectNode task = MAPPER.createObjectNode();
        task.put("node", node).put("id", counter.get()).put("action", "indices:data/write/reindex")
                .put("description", "reindex from [" + from + "] to [" + to + "]")
                .put("start_time_in_millis", System.currentTimeMillis());
        ObjectNode status = task.with("status").put("total", 0).put("created", 0).put("updated", 0).put("deleted", 0);
        tasks.put(id, MAPPER.createObjectNode().put("completed", false).set("task", task));
        new Thread(() -> {
            synchronized (this) {
                long start = System.currentTimeMillis();
                ArrayNode failures = MAPPER.createArrayNode();
                List<Doc> docs = new ArrayList<>();
                sources.forEach(index -> docs.addAll(index.docs));
                status.put("total", docs.size());
                // A failed document is recorded and the copy goes on. Elasticsearch aborts a
                // reindex at its first failure.
                for (Doc doc : docs) {
                    try {
                        write(to, doc.source.deepCopy(), pipeline);
                        status.put("created", status.get("created").asInt() + 1);
                    } catch (RuntimeException e) {
                        failures.addObject().put("index", to).put("id", doc.id).put("cause", e.getMessage());
                    }
                }
                ObjectNode response = status.deepCopy().put("took", System.currentTimeMillis() - start);
                response.put("timed_out", false).set("failures", failures);
                tasks.get(id).put("completed", true).set("response", response);
            }
        }).start();
        return ok(MAPPER.createObjectNode().put("task", id));
    }

    /**
     * The indices a name stands for: the index of that name, or those its alias points to.
     */
    private List<Index> resolve(String name) {
        List<Index> found = new ArrayList<>();
        indices.values().stream().filter(index -> index.name.equals(name) || index.aliases.contains(name)).forEach(found::add);
        if (found.isEmpty()) {
            throw new EsException(404, "index_not_found_exception", "no such index [" + name + "]");
        }
        return found;
    }

    private static String query(URI uri, String name) {
        if (uri.getQuery() != null) {
            for (String param : uri.getQuery().split("&")) {
                if (param.startsWith(name + "=")) {
                    return param.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private static Answer ok(JsonNode body) {
        return new Answer(200, body);
    }

    private static Answer acknowledged() {
        return ok(MAPPER.createObjectNode().put("acknowledged", true));
    }

    static class Answer {
        final int status;
        final JsonNode body;

        Answer(int status, JsonNode body) {
            this.status = status;
            this.body = body;
        }
    }

    static class EsException extends RuntimeException {
        final int status;
        final String type;

        EsException(int status, String type, String reason) {
            super(reason);
            this.status = status;
            this.type = type;
        }

        Answer answer() {
            ObjectNode body = MAPPER.createObjectNode();
            body.with("error").put("type", type).put("reason", getMessage());
            return new Answer(status, body.put("status", status));
        }
    }

    /**
     * A stored document: its source as tangled at ingest, and the values it was given, which the
     * plugin's field types search on.
     */
    static class Doc {
        final String id;
        final ObjectNode source;
        final ObjectNode clear;

        Doc(String id, ObjectNode source, ObjectNode clear) {
            this.id = id;
            this.source = source;
            this.clear = clear;
        }
    }

    static class Index {
        final String name;
        final ObjectNode mappings;
        final ObjectNode settings = MAPPER.createObjectNode();
        final Set<String> aliases = new LinkedHashSet<>();
        final List<Doc> docs = new ArrayList<>();

        Index(String name, JsonNode body) {
            this.name = name;
            this.mappings = body.path("mappings").isObject() ? (ObjectNode) body.get("mappings") : MAPPER.createObjectNode();
            flatten("", body.path("settings"), settings);
        }

        String type(String field) {
            // A field with no mapping counts as keyword. Elasticsearch maps a new string field
            // dynamically as text with a keyword sub-field, and this stub never adds to the
            // mappings when documents arrive.
            return mappings.path("properties").path(field).path("type").asText("keyword");
        }

        boolean readOnly() {
            return settings.path("index.blocks.read_only").asBoolean();
        }

        /**
         * Settings are kept flat ("index.refresh_interval"); null resets one. A read-only index
         * takes no change but to its block.
         */
        void updateSettings(JsonNode body) {
            ObjectNode changes = MAPPER.createObjectNode();
            flatten("", body, changes);
            if (readOnly() && !changes.has("index.blocks.read_only")) {
                throw new EsException(403, "cluster_block_exception", "index [" + name + "] blocked by: [FORBIDDEN/5/index read-only (api)];");
            }
            changes.fields().forEachRemaining(change -> {
                if (change.getValue().isNull()) {
                    settings.remove(change.getKey());
                } else {
                    settings.put(change.getKey(), change.getValue().asText());
                }
            });
        }

        ObjectNode describe() {
            ObjectNode description = MAPPER.createObjectNode();
            aliases.forEach(alias -> description.with("aliases").set(alias, MAPPER.createObjectNode()));
            description.set("mappings", mappings);
            // Settings come back flat, which Elasticsearch does only with flat_settings=true. By
            // default it nests them by their dotted parts, and it adds the "index." prefix to bare
            // names, which the stub keeps as given.
            description.set("settings", settings);
            return description;
        }

        private static void flatten(String prefix, JsonNode node, ObjectNode into) {
            node.fields().forEachRemaining(entry -> {
                if (entry.getValue().isObject()) {
                    flatten(prefix + entry.getKey() + ".", entry.getValue(), into);
                } else {
                    into.set(prefix + entry.getKey(), entry.getValue());
                }
            });
        }
    }
}
