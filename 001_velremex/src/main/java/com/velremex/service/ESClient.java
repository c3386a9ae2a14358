/*
 * Sets up and addresses an Elasticsearch store behind the alias sdss_store_prod. When enabled,
 * startup stores a schema record through SchemaService, then creates an ingest pipeline, an index
 * with field mappings and an alias onto that index, skipping each one that already exists. The
 * shared field maps drive the schema, the pipeline field list and the index mappings alike. Each
 * request carries a Jackson ObjectNode body and goes through executeRequest, which turns
 * IOException into SubsystemFailedException. Static helpers build request paths, most of them
 * against the alias, so they reach whichever indexes the alias covers.
 */
package com.velremex.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.velremex.exception.SubsystemFailedException;
import com.velremex.log.Log;
import com.velremex.model.DataType;
import com.velremex.model.Schema;
import com.velremex.model.TangleType;
import com.velremex.util.AppStateException;
import com.velremex.util.ErrorCode;
import com.velremex.util.MapperUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Spring fills esUrl, indexName and esEnabled from properties; the four-argument constructor sets
 * neither esEnabled nor activeIndexName, so init() on such an instance does nothing unless
 * esEnabled is set afterwards.
 */
public class ESClient {

    private final static Log log = Log.getLogger(ESClient.class);

    /**
     * Also serves as the alias name through INDEX_ALIAS_NAME, so the schema record and the alias
     * share one name.
     */
    public static final String SCHEMA_NAME = "sdss_store_prod";
    public static final String SCHEMA_VERSION = "1.0";
    public static final String TITANIAM_INGEST_PROCESSOR = "titaniam_ingest_processor";
    public static final String PROCESSORS = "processors";
    public static final String FIELD = "field";
    public static final String OLD_INDEX = "old_index";
    public static final String MAPPINGS = "mappings";
    public static final String PROPERTIES = "properties";
    public static final String TYPE = "type";
    public static final String FIELDS = "fields";
    public static final String SUFFIX = "suffix";
    public static final String FORMAT = "format";
    /**
     * Date pattern with whole seconds and no fraction, placed as the format of the DATE_NO_MILLIS
     * secure field in buildIndex.
     */
    public static final String DATE_NO_MILLIS = "yyyy-MM-dd HH:mm:ss";
    public static final String INDEX = "index";
    public static final String ACTIONS = "actions";
    public static final String ADD = "add";
    public static final String ALIAS = "alias";
    public static final String REFRESH_INTERVAL = "refresh_interval";
    public static final String SETTINGS = "settings";
    /**
     * Written into settings.index.refresh_interval of a new index, so new documents become
     * searchable up to 30 seconds after indexing unless refreshIndex is called.
     */
    public static final String REFRESH_INTERVAL_SECONDS = "30s";
    public static final String ASTERISK = "*";
    public static final String VALUE = "value";
    public static final String QUERY = "query";
    public static final String SOURCE = "_source";
    public static final String DOT = ".";
    public static final String LT = "lt";
    public static final String GTE = "gte";
    public static final String LTE = "lte";
    public static final String GT = "gt";
    public static final String FROM = "from";
    public static final String SIZE = "size";
    public static final String HITS = "hits";
    public static final String TOTAL = "total";
    public static final String TOOK = "took";
    public static final String BOOL = "bool";
    public static final String RES_INDEX = "_index";
    public static final String ACTIVE_INDEX_KEY_NAME = "_activeIndexName";
    public static final String ORDER = "order";
    public static final String DESC = "desc";
    public static final String SORT = "sort";
    public static final int MIN_FROM = 0;
    public static final int MAX_FROM = 10000;
    public static final int MIN_SIZE = 0;
    public static final int MAX_SIZE = 10000;
    public static final int DEFAULT_FROM = 0;
    public static final int DEFAULT_SIZE = 10;
    public static final String FIELD_NAME = "field_name";
    public static final String SECURE_BASE_64 = "secure_base64";
    public static final String HASH = "hash";
    public static final String GUID = "guid";
    public static final String CREATED_BY = "created_by";
    public static final String CREATED_DATE = "created_date";
    public static final String KEYWORD = "keyword";
    public static final String DATE = "date";
    public static final String YES = "YES";
    public static final String PIPELINE_NAME = "sdss-tangle-pipeline";
    public static final String PIPELINE = "pipeline";
    public static final String INDEX_ALIAS_NAME = SCHEMA_NAME;
    public static final String SLASH = "/";
    public static final String QUESTION_MARK = "?";
    public static final String EQUAL = "=";
    public static final String COLON = ":";
    public static final String AMPERSAND = "&";
    public static final String UNDERSCORE = "_";
    public static final String REFRESH = "refresh";

    public static final String ENDPOINT_SEARCH = "/_search";
    public static final String ENDPOINT_PIPELINE = "/_ingest/pipeline/";
    public static final String ENDPOINT_DOCUMENT = "/_doc";
    public static final String ENDPOINT_ALIASES = "/_aliases";
    public static final String ENDPOINT_ALIAS = "/_alias";
    public static final String ENDPOINT_DELETE_BY_QUERY = "/_delete_by_query";

    /**
     * filter_path trims each search response to hit sources, hit index names, hits.total.value and
     * took, e.g. searchURL() yields /sdss_store_prod/_search followed by this query string.
     */
    public static final String SEARCH_FILTER_SOURCE_PATH = QUESTION_MARK + "filter_path=hits.hits._source,hits.hits._index,hits.total.value,took";

    /**
     * Lists which DataType values each query kind accepts, e.g. a range query is allowed only on
     * DATE or INTEGER and a wildcard query only on TINY_KEYWORD.
     */
    public static final List<DataType> TERM_SEARCH_TYPES = List.of(DataType.KEYWORD, DataType.TINY_KEYWORD, DataType.INTEGER, DataType.DATE, DataType.IP);
    public static final List<DataType> PREFIX_SEARCH_TYPES = List.of(DataType.KEYWORD, DataType.TINY_KEYWORD);
    public static final List<DataType> SUFFIX_SEARCH_TYPES = List.of(DataType.KEYWORD, DataType.TINY_KEYWORD);
    public static final List<DataType> WILDCARD_SEARCH_TYPES = List.of(DataType.TINY_KEYWORD);
    public static final List<DataType> MATCH_PHRASE_SEARCH_TYPES = List.of(DataType.TEXT);
    public static final List<DataType> MATCH_PHRASE_PREFIX_SEARCH_TYPES = List.of(DataType.TEXT);
    public static final List<DataType> MATCH_PHRASE_SUFFIX_SEARCH_TYPES = List.of(DataType.TEXT);
    public static final List<DataType> RANGE_SEARCH_TYPES = List.of(DataType.DATE, DataType.INTEGER);

    /**
     * Maps each DataType's secure field name to its tangled type name. Map.of rejects duplicate
     * keys at class load, so every secureField() must differ, while values may repeat, as DATE and
     * DATE_NO_MILLIS share DATE_TANGLED. Its iteration order is unspecified, so field order in the
     * pipeline and schema bodies can vary between runs.
     */
    public static final Map<String, String> PIPELINE_FIELDS =
            Map.of(
                    DataType.KEYWORD.secureField(), TangleType.KEYWORD_TANGLED.type(),
                    DataType.IP.secureField(), TangleType.IP_TANGLED.type(),
                    DataType.INTEGER.secureField(), TangleType.NUMBER_TANGLED.type(),
                    DataType.DATE.secureField(), TangleType.DATE_TANGLED.type(),
                    DataType.TEXT.secureField(), TangleType.TEXT_TANGLED.type(),
                    DataType.TINY_KEYWORD.secureField(), TangleType.TINY_KEYWORD_TANGLED.type(),
                    DataType.DATE_NO_MILLIS.secureField(), TangleType.DATE_TANGLED.type()
            );

    /**
     * Holds the pipeline fields plus six bookkeeping fields. It is filled once in the static
     * block, is read by buildIndex, and being a public mutable HashMap, anything that writes to it
     * before an index is created changes that index's mappings.
     */
    public static final Map<String, String> MAPPING_FIELDS = new HashMap<>();

    static {
        MAPPING_FIELDS.putAll(PIPELINE_FIELDS);
        MAPPING_FIELDS.put(SECURE_BASE_64, KEYWORD);
        MAPPING_FIELDS.put(FIELD_NAME, KEYWORD);
        MAPPING_FIELDS.put(HASH, KEYWORD);
        MAPPING_FIELDS.put(GUID, KEYWORD);
        MAPPING_FIELDS.put(CREATED_BY, KEYWORD);
        MAPPING_FIELDS.put(CREATED_DATE, DATE);
    }

    /**
     * Built directly rather than injected; every request asks it for a RestClient for esUrl.
     */
    private RestClientManager restClientManager = new RestClientManager();

    /**
     * Shared by every static and instance builder; an ObjectMapper may be used from many threads
     * once it is configured.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper();

    @Autowired
    private SchemaService schemaService;

    @Value("${sdss.es.url}")
    public String[] esUrl;

    @Value("${sdss.es.index_name}")
    public String indexName;

    @Value("${sdss.es.enabled:false}")
    public boolean esEnabled;

    /**
     * Set only at the end of init(), so it stays null when Elasticsearch is disabled or any setup
     * step throws.
     */
    public String activeIndexName;

    @Autowired
    private CryptoService cryptoService;

    public ESClient() {

    }

    public ESClient(String[] esUrl, SchemaService schemaService, String indexName,
                    CryptoService cryptoService) {
        this.esUrl = esUrl;
        this.schemaService = schemaService;
        this.indexName = indexName;
        this.cryptoService = cryptoService;
    }

    /**
     * The order matters: the index must exist before an alias action can name it, and
     * activeIndexName is set last, so a SubsystemFailedException from any step leaves it null.
     */
    @PostConstruct
    public void init() {
        if (esEnabled) {
            createSchema();
            createPipeline();
            createIndex();
            createIndexAlias();
            activeIndexName = indexName;
        }
    }

    // create schema if not exists
    public void createSchema() {
        // Lookup is by name and version, so changing SCHEMA_VERSION makes the next startup store a
        // new schema record.
        boolean schemaExists = schemaService.schemaExists(SCHEMA_NAME, SCHEMA_VERSION);
        if (schemaExists) {
            log.debug("{} v{} Schema already exists", SCHEMA_NAME, SCHEMA_VERSION);
            return;
        }

        Schema inputSchema = buildSchema();
        schemaService.store(SCHEMA_NAME, SCHEMA_VERSION, inputSchema);
        log.debug("{} v{} Schema created successfully", SCHEMA_NAME, SCHEMA_VERSION);
    }

    // create pipeline if not exists
    public void createPipeline() {
        if (isPipelineExists()) {
            log.debug("{} Pipeline already exists", PIPELINE_NAME);
            return;
        }
        // PUT /_ingest/pipeline/sdss-tangle-pipeline; passing no old index leaves old_index out of
        // the processor body.
        Request request = new Request(HttpPut.METHOD_NAME, pipelineURL());
        executeRequest(request, buildPipeline(TITANIAM_INGEST_PROCESSOR, null));
        log.debug("{} Pipeline created successfully", PIPELINE_NAME);
    }

    // create index if not exists
    public void createIndex() {
        if (isIndexExists()) {
            log.debug("{} Index already exists", indexName);
            return;
        }

        // PUT /<indexName> with the refresh setting and the mappings from buildIndex in one body.
        Request request = new Request(HttpPut.METHOD_NAME, SLASH + indexName);
        executeRequest(request, buildIndex());
        log.debug("{} Index created successfully", indexName);
    }

    // create index alias if not exists
    public void createIndexAlias() {
        // HEAD /<indexName>/_alias/sdss_store_prod checks for the alias on this particular index,
        // not on any index.
        Request aliasExistsRequest = new Request(HttpHead.METHOD_NAME, existsAliasURL(indexName));
        if (isAliasExists(aliasExistsRequest)) {
            log.debug("{} Index alias already exists for {} Index", INDEX_ALIAS_NAME, indexName);
            return;
        }
        // POST /_aliases with one add action linking indexName to the alias.
        Request request = new Request(HttpPost.METHOD_NAME, ENDPOINT_ALIASES);
        executeRequest(request, buildIndexAliases());
        log.debug("{} Index aliases created successfully for {} Index", INDEX_ALIAS_NAME,
                indexName);
    }

    /**
     * The refresh goes through the alias, so it covers every index the alias points to. An empty
     * {} body is sent because executeRequest serializes whatever body it gets, and a null body
     * cannot be serialized.
     */
    public void refreshIndex() {
        Request request = new Request(HttpPost.METHOD_NAME, refreshURL());
        ObjectNode emptyRequestBody = MAPPER.createObjectNode();
        executeRequest(request, emptyRequestBody);
        log.debug("{} Index refreshed successfully for {} Alias", indexName, INDEX_ALIAS_NAME);
    }

    /**
     * PUT /sdss_store_prod/_settings applies the caller's body, e.g.
     * {"index":{"refresh_interval":"1s"}}, to every index behind the alias.
     */
    public void updateIndexSettings(ObjectNode indexSettings) {
        Request request = new Request(HttpPut.METHOD_NAME, indexSettingsURL());
        executeRequest(request, indexSettings);
        log.debug("{} Index alias settings updated successfully", INDEX_ALIAS_NAME);
    }

    /**
     * Compares the response status with 200, so any other status that the client returns without
     * throwing reads as absent; an IOException becomes SubsystemFailedException rather than false.
     */
    private boolean isAliasExists(Request request) {
        try {
            RestClient client = restClientManager.buildRestClient(esUrl);
            int statusCode = client.performRequest(request).getStatusLine().getStatusCode();
            return HttpStatus.SC_OK == statusCode;
        } catch (final IOException e) {
            log.info("Error while executing the Elasticsearch request: ", e);
            throw new SubsystemFailedException(ErrorCode.NOT_FOUND,
                    "Error while executing the Elasticsearch request: ", e);
        }
    }

    private boolean isPipelineExists() {
        Request request = new Request(HttpGet.METHOD_NAME, pipelineURL());
        return isExists(request);
    }

    private boolean isIndexExists() {
        Request request = new Request(HttpGet.METHOD_NAME, SLASH + indexName);
        return isExists(request);
    }

    /**
     * Any IOException counts as absent, including the ResponseException the low-level client
     * throws for a 404 on a GET, so a missing pipeline or index leads to its creation.
     */
    private boolean isExists(Request request) {
        boolean exists = true;
        try {
            RestClient client = restClientManager.buildRestClient(esUrl);
            client.performRequest(request);
        } catch (IOException ioe) {
            exists = false;
        }
        return exists;
    }

    /**
     * The body must not be null, since it is serialized before sending. The raw response body is
     * returned as a string; a non-2xx status arrives from the low-level client as a
     * ResponseException, an IOException, so it is rethrown as SubsystemFailedException with the
     * cause's message appended.
     */
    public String executeRequest(Request request, ObjectNode requestBody) {
        try {
            String elasticRequest = requestBody.toString();
            request.setJsonEntity(elasticRequest);

            log.trace("Elastic Request: {}", request);
            log.trace("Body: {}", elasticRequest);
            RestClient client = restClientManager.buildRestClient(esUrl);
            Response response = client.performRequest(request);
            log.trace("Elastic Response: {}", response);
            String responseBody = EntityUtils.toString(response.getEntity());
            log.trace("Body: {}", responseBody);
            return responseBody;
        } catch (final IOException e) {
            log.info("Error while executing the Elasticsearch request: ", e);
            throw new SubsystemFailedException(ErrorCode.NOT_FOUND,
                    "Error while executing the Elasticsearch request: " + e.getMessage(), e);
        }
    }

    /**
     * Builds {"mappings":{"properties":{secureField:{"type":tangledType}}}} from PIPELINE_FIELDS
     * only, leaving out the bookkeeping fields, then reads that JSON back as a Schema; a
     * JsonProcessingException is rethrown as AppStateException.
     */
    public Schema buildSchema() {
        ObjectNode schemaNode = MAPPER.createObjectNode();
        // with() returns the named child object and creates it when missing, so the chain builds
        // the nested mappings.properties path in one step.
        ObjectNode properties = schemaNode.with(MAPPINGS).with(PROPERTIES);
        for (Map.Entry<String, String> entry : PIPELINE_FIELDS.entrySet()) {
            properties.with(entry.getKey()).put(TYPE, entry.getValue());
        }
        Schema inputSchema = null;
        try {
            inputSchema = MAPPER.readValue(schemaNode.toString(), Schema.class);
        } catch (JsonProcessingException e) {
            throw new AppStateException(e);
        }
        return inputSchema;
    }

    /**
     * Produces {"description":"ES
     * pipeline","processors":[{processor:{"field":[...],"old_index":oldIndex}}]}. Each field entry
     * joins value and key with a colon, so a map entry k -> v becomes "v:k". Static, so callers
     * can build the body for another processor or an old index without an instance.
     */
    public static ObjectNode buildPipeline(String processor, String oldIndex) {
        ObjectNode pipelineNode = MAPPER.createObjectNode();
        pipelineNode.put("description", "ES pipeline");
        ArrayNode fields = MAPPER.createArrayNode();
        for (Map.Entry<String, String> entry : PIPELINE_FIELDS.entrySet()) {
            fields.add(entry.getValue() + COLON + entry.getKey());
        }
        ObjectNode processorName = MAPPER.createObjectNode();
        processorName.with(processor).set(FIELD, fields);
        // old_index is added only when MapperUtils.isNullOrEmpty rejects oldIndex, so
        // createPipeline, which passes null, sends no old_index key.
        if (!MapperUtils.isNullOrEmpty(oldIndex)) {
            processorName.with(processor).put(OLD_INDEX, oldIndex);
        }

        ArrayNode processors = MAPPER.createArrayNode();
        processors.add(processorName);
        pipelineNode.set(PROCESSORS, processors);

        return pipelineNode;
    }

    /**
     * Unlike buildSchema this uses MAPPING_FIELDS, so the index also maps the bookkeeping fields,
     * e.g. created_date as date and guid as keyword.
     */
    public static ObjectNode buildIndex() {
        ObjectNode indexNode = MAPPER.createObjectNode();
        indexNode.with(SETTINGS).with(INDEX).put(REFRESH_INTERVAL, REFRESH_INTERVAL_SECONDS);
        ObjectNode properties = indexNode.with(MAPPINGS).with(PROPERTIES);

        for (Map.Entry<String, String> entry : MAPPING_FIELDS.entrySet()) {
            // Only the DATE_NO_MILLIS secure field gets a format; every other entry, DATE's secure
            // field included, gets just its type and so takes the server's default date parsing.
            if (entry.getKey().equals(DataType.DATE_NO_MILLIS.secureField())) {
                properties.with(entry.getKey()).put(TYPE, entry.getValue()).put(FORMAT,
                        DATE_NO_MILLIS);
            } else {
                properties.with(entry.getKey()).put(TYPE, entry.getValue());
            }
        }

        return indexNode;
    }

    /**
     * Uses the instance field indexName, so it must run after indexName is set.
     */
    public ObjectNode buildIndexAliases() {
        ObjectNode aliasesNode = MAPPER.createObjectNode();
        ArrayNode actionNodes = MAPPER.createArrayNode();
        actionNodes.add(buildAliasAction(indexName, INDEX_ALIAS_NAME));
        aliasesNode.set(ACTIONS, actionNodes);
        return aliasesNode;
    }

    /**
     * The parameter indexName shadows the field, so the action names exactly the index passed in,
     * e.g. {"add":{"index":indexName,"alias":aliasName}}.
     */
    public ObjectNode buildAliasAction(String indexName, String aliasName) {
        ObjectNode actionNode = MAPPER.createObjectNode();
        ObjectNode add = actionNode.with(ADD);
        add.put(INDEX, indexName);
        add.put(ALIAS, aliasName);
        return actionNode;
    }

    /**
     * For indexName x this gives /x/_doc?pipeline=sdss-tangle-pipeline, so documents posted there
     * pass through the pipeline before they are stored.
     */
    public static String createDocumentURL(String indexName) {
        return SLASH + indexName + ENDPOINT_DOCUMENT + QUESTION_MARK + PIPELINE + EQUAL
                + PIPELINE_NAME;
    }

    public static String existsAliasURL(String indexName) {
        return SLASH + indexName + ENDPOINT_ALIAS + SLASH + INDEX_ALIAS_NAME;
    }

    /**
     * Without an index segment this checks the alias on any index rather than on one named index.
     */
    public static String existsAliasURL() {
        return ENDPOINT_ALIAS + SLASH + INDEX_ALIAS_NAME;
    }

    public static String searchURL() {
        return SLASH + INDEX_ALIAS_NAME + ENDPOINT_SEARCH + SEARCH_FILTER_SOURCE_PATH;
    }

    /**
     * Delete-by-query through the alias removes matches from every index behind it.
     */
    public static String deleteDocumentByQueryURL() {
        return SLASH + INDEX_ALIAS_NAME + ENDPOINT_DELETE_BY_QUERY;
    }

    public static String pipelineURL() {
        return ENDPOINT_PIPELINE + PIPELINE_NAME;
    }

    /**
     * Gives /sdss_store_prod/_refresh, the path used by refreshIndex.
     */
    public static String refreshURL() {
        return SLASH + INDEX_ALIAS_NAME + SLASH + UNDERSCORE + REFRESH;
    }

    /**
     * Gives /sdss_store_prod/_settings, the path used by updateIndexSettings.
     */
    public static String indexSettingsURL() {
        return SLASH + INDEX_ALIAS_NAME + SLASH + UNDERSCORE + SETTINGS;
    }
}
