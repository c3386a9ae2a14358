/*
 * Stores values as Elasticsearch documents and finds them again through query bodies built as
 * Jackson object trees. The store calls build a document from the value, guid, hash, field name,
 * creator and a creation timestamp, POST it to the index, and fail if the reply is empty. The
 * retrieve and search calls turn their inputs into a query through buildQuery and send it with
 * executeSearchRequest. They flatten each hit's _source into a map, let documentProcessor untangle
 * the maps for the chosen view, and wrap them with took/total/from/size metadata in a
 * TitaniamResponse. Delete removes the documents that match a guid through delete-by-query.
 */
package com.velremex.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.velremex.exception.SubsystemFailedException;
import com.velremex.log.Log;
import com.velremex.model.DataType;
import com.velremex.model.SearchType;
import com.velremex.model.SecureInput;
import com.velremex.model.SecurityType;
import com.velremex.model.TangleType;
import com.velremex.model.TitaniamResponse;
import com.velremex.model.ViewType;
import com.velremex.schema.SecureVaultDTO;
import com.velremex.util.AppArgumentException;
import com.velremex.util.AppStateException;
import com.velremex.util.DateUtil;
import com.velremex.util.ErrorCode;
import com.velremex.util.MapperUtils;
import com.velremex.util.RestUtils;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * One object serves the store, retrieve, query and delete service interfaces, and all of them
 * share the same Elasticsearch helpers below.
 */
public class ESSecureService implements SecureStoreService, SecureRetrieveService, SecureQueryService,
        SecureDeleteService {

    private static final Log log = Log.getLogger(ESSecureService.class);

    /**
     * Created by its initializer rather than injected, so both constructors get one;
     * executeSearchRequest asks it for a client on every search.
     */
    private RestClientManager restClientManager = new RestClientManager();
    /**
     * Runs after each search and converts the raw hit maps for the requested view.
     */
    @Autowired
    private DocumentProcessor documentProcessor;
    @Autowired
    private CryptoService cryptoService;
    /**
     * Supplies the index name and cluster URL, and sends the store and delete requests.
     */
    @Autowired
    private ESClient esClient;

    public ESSecureService() {
    }

    /**
     * Supplies the collaborators directly instead of through field injection; restClientManager
     * still comes from its field initializer.
     */
    public ESSecureService(ESClient esClient, DocumentProcessor documentProcessor, CryptoService cryptoService) {
        this.esClient = esClient;
        this.documentProcessor = documentProcessor;
        this.cryptoService = cryptoService;
    }

    /**
     * The document shape comes from buildDocument(String, ...), so INTEGER values must parse as
     * int or the call fails before any request is sent.
     */
    @Override
    public TitaniamResponse store(String value, String guid, String hash, String fieldName, DataType dataType,
                                  SecurityType securityType, String createdBy) {
        Request documentRequest = new Request("POST", ESClient.createDocumentURL(esClient.indexName));
        var documentNode = buildDocument(value, guid, hash, fieldName, dataType,
                securityType, createdBy);
        String response = esClient.executeRequest(documentRequest, documentNode);
        log.debug("Document Creation Response: {}", response);
        // A null or empty reply is treated as a subsystem failure; any non-empty reply body is
        // returned as is.
        if (MapperUtils.isNullOrEmpty(response)) {
            throw new SubsystemFailedException(ErrorCode.NULL_VALUE, "Empty response from elastic");
        } else {
            return new TitaniamResponse(response);
        }
    }

    /**
     * Same flow as the String overload, but buildDocument(byte[], ...) writes only a "YES" marker
     * under the BASE64 secure field plus the shared fields.
     */
    @Override
    public TitaniamResponse store(byte[] decodedValue, String guid, String hash, String fieldName, DataType dataType,
                                  SecurityType securityType, String createdBy) {
        Request documentRequest = new Request("POST", ESClient.createDocumentURL(esClient.indexName));
        var documentNode = buildDocument(decodedValue, guid, hash, fieldName, dataType,
                securityType, createdBy);
        String response = esClient.executeRequest(documentRequest, documentNode);
        log.debug("Document Creation Response: {}", response);
        if (MapperUtils.isNullOrEmpty(response)) {
            throw new SubsystemFailedException(ErrorCode.NULL_VALUE, "Empty response from elastic");
        } else {
            return new TitaniamResponse(response);
        }
    }

    /**
     * A guid, when present, wins over value; the value path first turns the tangled input back
     * into clear form, then searches the data type's secure field with BOOL_MUST. Example: INTEGER
     * with value "12345" goes through Long.parseLong, then unTangleInteger, then String.valueOf,
     * and that string becomes the term.
     */
    @Override
    public TitaniamResponse retrieve(String guid, String value, String fieldName,
                                     String viewTypeAsStr, String dataTypeAsStr) {

        ViewType viewType = ViewType.findByType(viewTypeAsStr);
        // The guid lookup is a plain term on "guid", so fieldName plays no part here.
        if (!MapperUtils.isNullOrEmpty(guid)) {
            return executeSearch(guid, viewType, "guid", SearchType.TERM, null,
                    null, null, null, null, ESClient.DEFAULT_FROM, ESClient.DEFAULT_SIZE);
        } else if (!MapperUtils.isNullOrEmpty(value)) {
            DataType dataType = DataType.findByType(dataTypeAsStr);
            String untangledValue;
            switch (dataType) {
                // The tangled date arrives as a number, is untangled as an integer and then
                // formatted as a date string; a non-numeric value throws NumberFormatException
                // from parseLong.
                case DATE_NO_MILLIS:
                    long untangled = cryptoService.unTangleInteger(Long.parseLong(value));
                    untangledValue = RestUtils.convertDateToStr(untangled);
                    break;
                case DATE:
                    untangledValue = cryptoService.unTangleDate(value);
                    break;
                case INTEGER:
                    untangledValue = String.valueOf(cryptoService.unTangleInteger(Long.parseLong(value)));
                    break;
                case IP:
                    untangledValue = cryptoService.untangleIP(value);
                    break;
                // Data types with no untangle step here are rejected for value lookups, even if
                // search accepts them.
                default:
                    throw new AppArgumentException(ErrorCode.UNSUPPORTED_OPERATION,
                            "Unsupported data_type: " + dataTypeAsStr + " for value param");
            }
            // With BOOL_MUST, a null fieldName means only documents that have no field_name match.
            return executeSearch(untangledValue, viewType, dataType.secureField(),
                    SearchType.BOOL_MUST, fieldName, null, null, null, null, ESClient.DEFAULT_FROM, ESClient.DEFAULT_SIZE);
        }

        // When neither guid nor value is given, the caller receives null, not an empty response.
        return null;
    }

    @Override
    public TitaniamResponse retrieve(String hash, String fieldName, DataType dataType) {
        // Hash lookups always return the CLEAR view and go through the same BOOL_MUST field_name
        // filtering as value lookups.
        return executeSearch(hash, ViewType.CLEAR, "hash", SearchType.BOOL_MUST, fieldName,
                null, null, null, null, ESClient.DEFAULT_FROM, ESClient.DEFAULT_SIZE);
    }

    /**
     * Resolves the three strings to enums, checks that the search type suits the data type, and
     * checks value and range bounds before any query is built. Invalid combinations therefore fail
     * with AppArgumentException instead of reaching Elasticsearch.
     */
    @Override
    public TitaniamResponse search(String value, String fieldName, String dataTypeAsStr, String searchTypeAsStr,
                                   String viewTypeAsStr, String systemUser, String greaterThan, String lesserThan,
                                   String greaterThanEqualTo, String lesserThanEqualTo,int from, int size) {

        DataType dataType = DataType.findByType(dataTypeAsStr);
        ViewType viewType = ViewType.findByType(viewTypeAsStr);
        SearchType searchType = SearchType.findByType(searchTypeAsStr);
        validateSearchTypeAndDataType(dataTypeAsStr, searchTypeAsStr, dataType, searchType);
        validateRangeQuery(value, greaterThan, lesserThan, greaterThanEqualTo, lesserThanEqualTo,searchType);

        // Each DataType maps to its own document column, so the same value string searches
        // different fields depending on data_type.
        String secureFieldName = dataType.secureField();//Column Name
        return executeSearch(value, viewType, secureFieldName, searchType, fieldName,
                greaterThan, lesserThan, greaterThanEqualTo, lesserThanEqualTo, from, size);
    }

    /**
     * Unpacks the request object and checks paging and search type, then delegates with "system"
     * as the user.
     */
    @Override
    public TitaniamResponse search(SecureInput secureInput) {
        String value = secureInput.getValue();
        String fieldName = secureInput.getFieldName();
        String dataType = secureInput.getDataType();
        String searchType = secureInput.getSearchType();
        String viewType = secureInput.getViewType();
        String greaterThan = secureInput.getGreaterThan();
        String lesserThan = secureInput.getLesserThan();
        String greaterThanEqualTo = secureInput.getGreaterThanEqualTo();
        String lesserThanEqualTo = secureInput.getLesserThanEqualTo();
        int from = secureInput.getFrom();
        int size = secureInput.getSize();

        // Both bounds are inclusive, and from is checked first, so a request with both from and
        // size out of range reports only from.
        if (from < ESClient.MIN_FROM || from > ESClient.MAX_FROM) {
            throw new AppArgumentException(ErrorCode.INVALID_VALUE, "from param must be >=" + ESClient.MIN_FROM + "and <=" + ESClient.MAX_FROM);
        } else if (size < ESClient.MIN_SIZE || size > ESClient.MAX_SIZE) {
            throw new AppArgumentException(ErrorCode.INVALID_VALUE, "size param must be >=" + ESClient.MIN_SIZE + "and <=" + ESClient.MAX_SIZE);
        } else if (MapperUtils.isNullOrEmpty(searchType)) {
            throw new AppArgumentException(ErrorCode.NULL_VALUE, "search_type param must not be blank");
        }
        return search(value, fieldName, dataType, searchType, viewType, "system",
                greaterThan, lesserThan, greaterThanEqualTo, lesserThanEqualTo, from, size);
    }

    /**
     * Builds a keyword query on the guid with TERM syntax and POSTs it to the delete-by-query URL;
     * the response is not inspected, so a guid that matches nothing still returns normally.
     */
    @Override
    public void delete(SecureVaultDTO secureVaultDTO) {
        String guid = secureVaultDTO.getGuid();
        Request request = new Request("POST", ESClient.deleteDocumentByQueryURL());
        ObjectNode queryNode = ESClient.MAPPER.createObjectNode();
        buildKeywordBasedQuery("guid", guid, SearchType.TERM, queryNode);
        esClient.executeRequest(request, queryNode);
    }

    /**
     * The steps run in this order: build the query, run it (which records took and total),
     * untangle the maps in place, add from and size, then strip _activeIndexName. The index-name
     * key is therefore present while untangle runs and is removed only afterwards, so it never
     * reaches the response. The LinkedHashMap keeps the metadata keys in the order took, total,
     * from, size.
     */
    private TitaniamResponse executeSearch(String value, ViewType viewType, String docKeyName, SearchType searchType,
                                           String fieldName, String greaterThan, String lesserThan,
                                           String greaterThanEqualTo, String lesserThanEqualTo, int from, int size) {

        Request searchRequest = new Request("POST", ESClient.searchURL());
        ObjectNode queryNode = buildQuery(docKeyName, value, searchType, fieldName, greaterThan,
                lesserThan, greaterThanEqualTo, lesserThanEqualTo, from, size);

        Map<String, Object> metadata = new LinkedHashMap<>();
        List<Map<String, Object>> sourceMapList = executeSearchRequest(searchRequest, queryNode, metadata);
        documentProcessor.untangle(sourceMapList, ESClient.SCHEMA_NAME, ESClient.SCHEMA_VERSION, viewType);
        metadata.put("from", from);
        metadata.put("size", size);
        sourceMapList.forEach(map -> map.entrySet().removeIf(e -> "_activeIndexName".equals(e.getKey())));
        return new TitaniamResponse(metadata, sourceMapList);
    }


    /**
     * Times only performRequest with the wall clock, so "took" is the client-side round trip in
     * milliseconds; Elasticsearch's own took value is only logged. The low-level client reports
     * error statuses as ResponseException, an IOException, so they also become
     * SubsystemFailedException.
     */
    public List<Map<String, Object>> executeSearchRequest(Request request, ObjectNode requestBody,
                                                          Map<String, Object> metadata) {
        Response response;
        ArrayNode sourceHits = null;
        try {
            //Issue a ES Request
            request.setJsonEntity(requestBody.toString());
            // A new client is built from esClient.esUrl for every search call.
            RestClient client = restClientManager.buildRestClient(esClient.esUrl);
            Instant searchStart = Instant.now();
            response = client.performRequest(request);
            Instant searchEnd = Instant.now();
            Duration timeElapsed = Duration.between(searchStart, searchEnd);
            metadata.put("took", timeElapsed.toMillis());
        } catch (IOException e) {
            log.info("Error while executing the Elasticsearch request", e);
            throw new SubsystemFailedException(ErrorCode.NOT_FOUND, "Error while executing the Elasticsearch request " + e.getMessage(), e);
        }
        //Extracting metadata from search response
        try {
            // The response stream is parsed once into a tree; a parse failure becomes
            // AppStateException rather than a subsystem error.
            var searchResponse = ESClient.MAPPER.readTree(response.getEntity().getContent());
            log.debug("ES search response took(ms) - {}", searchResponse.get("took"));
            // with and withArray return the existing child or add an empty one.
            JsonNode hits = searchResponse.with("hits");
            // total is stored as the JsonNode found under hits.total.value, not as a Java number.
            metadata.put("total", hits.get("total").get("value"));
            sourceHits = hits.withArray("hits");
        } catch (IOException e) {
            throw new AppStateException("Error in JSON Parsing ", e);
        }
        // A missing or empty hits array yields an immutable empty list.
        if (MapperUtils.isNullOrEmpty(sourceHits)) {
            return Collections.emptyList();
        }
        // Convert ArrayNode elements to List<Map<String, Object>>
        return processSourceMap(sourceHits);
    }

    /**
     * Each hit's _source becomes a mutable map tagged with its _index under _activeIndexName.
     * Example: {"_index":"vault-1","_source":{"guid":"g1"}} becomes {guid=g1,
     * _activeIndexName=vault-1}. The maps must stay mutable because executeSearch later removes
     * keys from them.
     */
    public List<Map<String, Object>> processSourceMap(JsonNode jsonNode) {
        List<Map<String, Object>> sourceMapList = new ArrayList<>();

        jsonNode.forEach(searchHit -> {
            JsonNode source = searchHit.get("_source");
            String indexName = searchHit.get("_index").asText();
            // Convert JsonNode to Map<String, Object>
            Map<String, Object> sourceMap = ESClient.MAPPER.convertValue(
                    source,
                    new TypeReference<Map<String, Object>>() {
                    }
            );
            sourceMap.put("_activeIndexName", indexName);
            sourceMapList.add(sourceMap);
        });
        return sourceMapList;
    }

    /**
     * Only a "YES" marker goes under the BASE64 secure field, together with the shared fields.
     */
    public ObjectNode buildDocument(byte[] value, String guid, String hash, String fieldName,
                                    DataType dataType,
                                    SecurityType securityType, String createdBy) {
        ObjectNode documentNode = ESClient.MAPPER.createObjectNode();
        documentNode.put(DataType.BASE64.secureField(), "YES");
        buildDocumentFields(guid, hash, fieldName, createdBy, documentNode);
        return documentNode;
    }

    /**
     * INTEGER values are stored as JSON numbers through Integer.parseInt, so "42" becomes 42,
     * while a value outside int range or a non-numeric one throws NumberFormatException. All other
     * types are written as strings under their data type's secure field.
     */
    public ObjectNode buildDocument(String value, String guid, String hash, String fieldName,
                                    DataType dataType,
                                    SecurityType securityType, String createdBy) {
        ObjectNode documentNode = ESClient.MAPPER.createObjectNode();
        if (DataType.INTEGER.equals(dataType)) {
            documentNode.put(dataType.secureField(), Integer.parseInt(value));
        } else {
            documentNode.put(dataType.secureField(), value);
        }
        buildDocumentFields(guid, hash, fieldName, createdBy, documentNode);
        return documentNode;
    }


    /**
     * created_date records the current time formatted as STRICT_DATE_TIME_NO_MILLIS, and BOOL_MUST
     * queries sort on it newest first. A null fieldName is written as JSON null, which
     * Elasticsearch does not index, so the must_not exists filter in buildBoolMustBasedQuery
     * matches such documents.
     */
    private void buildDocumentFields(String guid, String hash, String fieldName, String createdBy, ObjectNode documentNode) {
        documentNode.put("field_name", fieldName);
        documentNode.put("guid", guid);
        documentNode.put("hash", hash);
        documentNode.put("created_by", createdBy);
        documentNode.put("created_date", DateUtil.fetchFormatter(TangleType.STRICT_DATE_TIME_NO_MILLIS).format(new Date()));
    }

    /**
     * from and size go at the top level of the body, then the search type picks the clause shape.
     * Example: WILDCARD with "abc" produces the pattern "*abc*", and SUFFIX with "abc" produces
     * "*abc"; both go under their own syntax key. A search type with no case here adds no query
     * clause.
     */
    public ObjectNode buildQuery(String docKeyName, String value, SearchType searchType,
                                 String fieldName, String greaterThan, String lesserThan,
                                 String greaterThanEqualTo, String lesserThanEqualTo, int from, int size) {
        ObjectNode queryNode = ESClient.MAPPER.createObjectNode();
        queryNode.put("from", from);
        queryNode.put("size", size);
        switch (searchType) {
            case TERM:
            case PREFIX:
                buildKeywordBasedQuery(docKeyName, value, searchType, queryNode);
                break;
            case SUFFIX:
                value = "*" + value;
                buildKeywordBasedQuery(docKeyName, value, searchType, queryNode);
                break;
            case WILDCARD:
                value = "*" + value + "*";
                buildKeywordBasedQuery(docKeyName, value, searchType, queryNode);
                break;
            case MATCH_PHRASE:
            case MATCH_PHRASE_PREFIX:
                buildTextBasedQuery(docKeyName, value, searchType, queryNode);
                break;
            case MATCH_PHRASE_SUFFIX:
                // The suffix match runs against the "<docKeyName>.suffix" subfield, not the main
                // field.
                buildTextBasedQuery(docKeyName.concat(".").concat("suffix"), value, searchType, queryNode);
                break;
            case RANGE:
                buildRangeBasedQuery(docKeyName, value, searchType, queryNode, greaterThan,
                        lesserThan, greaterThanEqualTo, lesserThanEqualTo);
                break;
            case BOOL_MUST:
                buildBoolMustBasedQuery(docKeyName, value, searchType, queryNode, fieldName, greaterThan,
                        lesserThan, greaterThanEqualTo, lesserThanEqualTo);
                break;

        }
        // The check skips building the pretty-printed string when trace logging is off.
        if (log.isTraceEnabled()) {
            log.trace("search query : {} ", queryNode.toPrettyString());
        }
        return queryNode;
    }

    /**
     * Adds a created_date descending sort and a bool clause whose array, keyed by BOOL_MUST
     * syntax, holds a term on docKeyName. A null fieldName then adds a must_not exists on
     * field_name; otherwise a second term requires field_name to equal fieldName. Example:
     * fieldName "ssn" yields two must terms, one on the value and one on field_name.
     */
    private void buildBoolMustBasedQuery(String docKeyName, String value, SearchType searchType,
                                         ObjectNode queryNode, String fieldName, String greaterThan,
                                         String lesserThan, String greaterThanEqualTo,
                                         String lesserThanEqualTo) {

        ObjectNode sortFieldNode = ESClient.MAPPER.createObjectNode();
        sortFieldNode.with("created_date").put("order", "desc");
        queryNode.withArray("sort").add(sortFieldNode);
        ObjectNode bool = queryNode.with("query").with("bool");
        ArrayNode must = bool.withArray(searchType.syntax());

        ObjectNode secureFieldNode = ESClient.MAPPER.createObjectNode();
        secureFieldNode.with(SearchType.TERM.syntax()).with(docKeyName).put("value", value);
        must.add(secureFieldNode);

        if (fieldName == null) {
            ArrayNode mustNot = bool.withArray(SearchType.BOOL_MUST_NOT.syntax());
            ObjectNode fieldNameExistsNode = ESClient.MAPPER.createObjectNode();
            fieldNameExistsNode.with(SearchType.EXISTS.syntax()).put("field", "field_name");
            mustNot.add(fieldNameExistsNode);
        } else {
            ObjectNode fieldNameNode = ESClient.MAPPER.createObjectNode();
            fieldNameNode.with(SearchType.TERM.syntax()).with("field_name").put("value", fieldName);
            must.add(fieldNameNode);
        }
    }

    /**
     * The value argument plays no part; only the bounds are written, each as a string. gt and gte
     * may not both be set, nor lt and lte. Example: gt "10" with lte "20" gives
     * {"gt":"10","lte":"20"} under the range clause for docKeyName.
     */
    private void buildRangeBasedQuery(String docKeyName, String value, SearchType searchType,
                                      ObjectNode queryNode, String greaterThan,
                                      String lesserThan, String greaterThanEqualTo, String lesserThanEqualTo) {

        // The empty range object is created before validation; if validation throws, the whole
        // query is discarded anyway.
        ObjectNode rangeFields = queryNode
                .with("query")//get query node
                .with(searchType.syntax())//get range node
                .with(docKeyName);//get rangeField node

        if (!MapperUtils.isNullOrEmpty(greaterThan) && !MapperUtils.isNullOrEmpty(greaterThanEqualTo)) {
            throw new AppArgumentException(ErrorCode.UNSUPPORTED_OPERATION, "Provide either gt OR gte in the request");
        }
        if (!MapperUtils.isNullOrEmpty(lesserThan) && !MapperUtils.isNullOrEmpty(lesserThanEqualTo)) {
            throw new AppArgumentException(ErrorCode.UNSUPPORTED_OPERATION, "Provide either lt OR lte in the request");
        }
        if (!MapperUtils.isNullOrEmpty(greaterThan)) {
            rangeFields.put("gt", greaterThan);
        }
        if (!MapperUtils.isNullOrEmpty(lesserThan)) {
            rangeFields.put("lt", lesserThan);
        }
        if (!MapperUtils.isNullOrEmpty(greaterThanEqualTo)) {
            rangeFields.put("gte", greaterThanEqualTo);
        }
        if (!MapperUtils.isNullOrEmpty(lesserThanEqualTo)) {
            rangeFields.put("lte", lesserThanEqualTo);
        }
    }

    private void buildTextBasedQuery(String docKeyName, String value, SearchType searchType,
                                     ObjectNode queryNode) {
        // Match-family queries take their text under "query", while keyword queries use "value".
        queryNode.with("query").with(searchType.syntax()).with(docKeyName).put("query", value);
    }

    private void buildKeywordBasedQuery(String docKeyName, String value, SearchType searchType,
                                        ObjectNode queryNode) {
        queryNode.with("query").with(searchType.syntax()).with(docKeyName).put("value", value);
    }

    /**
     * Each search type is checked against its own allowed DataType set in ESClient. Search types
     * with no case, such as BOOL_MUST, pass unchecked.
     */
    private void validateSearchTypeAndDataType(String dataTypeAsStr, String searchTypeAsStr,
                                               DataType dataType, SearchType searchType) {
        String errorMessage = "Unsupported: search_type=" + searchTypeAsStr + " for data_type=" + dataTypeAsStr;
        switch (searchType) {
            case TERM:
                if (!ESClient.TERM_SEARCH_TYPES.contains(dataType)) {
                    throw new AppArgumentException(ErrorCode.UNSUPPORTED_OPERATION, errorMessage);
                }
                break;
            case PREFIX:
                if (!ESClient.PREFIX_SEARCH_TYPES.contains(dataType)) {
                    throw new AppArgumentException(ErrorCode.UNSUPPORTED_OPERATION, errorMessage);
                }
                break;
            case SUFFIX:
                if (!ESClient.SUFFIX_SEARCH_TYPES.contains(dataType)) {
                    throw new AppArgumentException(ErrorCode.UNSUPPORTED_OPERATION, errorMessage);
                }
                break;
            case WILDCARD:
                if (!ESClient.WILDCARD_SEARCH_TYPES.contains(dataType)) {
                    throw new AppArgumentException(ErrorCode.UNSUPPORTED_OPERATION, errorMessage);
                }
                break;
            case MATCH_PHRASE:
                if (!ESClient.MATCH_PHRASE_SEARCH_TYPES.contains(dataType)) {
                    throw new AppArgumentException(ErrorCode.UNSUPPORTED_OPERATION, errorMessage);
                }
                break;
            case MATCH_PHRASE_PREFIX:
                if (!ESClient.MATCH_PHRASE_PREFIX_SEARCH_TYPES.contains(dataType)) {
                    throw new AppArgumentException(ErrorCode.UNSUPPORTED_OPERATION, errorMessage);
                }
                break;
            case MATCH_PHRASE_SUFFIX:
                if (!ESClient.MATCH_PHRASE_SUFFIX_SEARCH_TYPES.contains(dataType)) {
                    throw new AppArgumentException(ErrorCode.UNSUPPORTED_OPERATION, errorMessage);
                }
                break;
            case RANGE:
                if (!ESClient.RANGE_SEARCH_TYPES.contains(dataType)) {
                    throw new AppArgumentException(ErrorCode.UNSUPPORTED_OPERATION, errorMessage);
                }
                break;
        }
    }

    /**
     * Non-RANGE searches need a value; RANGE searches may omit value but need at least one bound.
     * The gt/gte and lt/lte pairing checks happen later, in buildRangeBasedQuery.
     */
    private void validateRangeQuery(String value, String greaterThan, String lesserThan,
                                    String greaterThanEqualTo, String lesserThanEqualTo, SearchType searchType) {
        if (!searchType.equals(SearchType.RANGE) && MapperUtils.isNullOrEmpty(value)) {
            throw new AppArgumentException(ErrorCode.UNSUPPORTED_OPERATION, "value param must not be blank");
        }
        if (searchType.equals(SearchType.RANGE) && MapperUtils.isNullOrEmpty(greaterThan)
                && MapperUtils.isNullOrEmpty(greaterThanEqualTo)
                && MapperUtils.isNullOrEmpty(lesserThan) && MapperUtils.isNullOrEmpty(lesserThanEqualTo)) {
            throw new AppArgumentException(ErrorCode.UNSUPPORTED_OPERATION,
                    "Provide either gt OR gte OR lt OR lte in the request");
        }
    }
}
