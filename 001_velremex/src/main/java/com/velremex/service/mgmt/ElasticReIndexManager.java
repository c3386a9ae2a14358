/*
 * Rotates the search index to the active encryption key by copying documents over Elasticsearch's
 * REST API. startReIndex reads the keyring file and finds the old index, which is the inactive key
 * id that holds the shared alias. It installs an ingest pipeline, creates an index named after the
 * active key, makes the old index read-only, starts an asynchronous _reindex and saves its task id
 * as a STARTED record. reindexStatus reports on that task. Once the task has completed,
 * reindexActivate restores writes, moves the alias and marks the record COMPLETED. The repository
 * records are the state shared between calls.
 */
package com.velremex.service.mgmt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.velremex.crypto.key.KeyRing;
import com.velremex.crypto.key.KeyRingParser;
import com.velremex.log.Log;
import com.velremex.model.Status;
import com.velremex.model.TitaniamResponse;
import com.velremex.schema.ReIndexDTO;
import com.velremex.schema.ReIndexRepository;
import com.velremex.service.CryptoService;
import com.velremex.service.ESClient;
import com.velremex.util.AppArgumentException;
import com.velremex.util.ErrorCode;
import com.velremex.util.FileLocation;
import com.velremex.util.MapperUtils;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class ElasticReIndexManager {

  private static final Log log = Log.getLogger(ElasticReIndexManager.class);

  protected static final String CONTENT_TYPE = "Content-Type";
  protected static final String APPLICATION_JSON = "application/json";

  /**
   * Resolved through FileLocation; startReIndex and reindexActivate each read this file, so both
   * must see the same keyring for the old and new index names to agree.
   */
  protected static final String USR_LOCAL_REINDEX = "/new-keyring.json";
  protected static final String TITANIAM_REINDEX_PROCESSOR = "titaniam_reindex_processor";
  protected static final String SLASH = "/";
  protected static final String ALIAS = "_alias";
  protected static final String TASKS = "_tasks";
  protected static final String TASK = "task";
  protected static final String ALIASES = "_aliases";

  /**
   * Field names read from Elasticsearch responses; TASK, DESCRIPTION, COMPLETED, TOOK and ERROR
   * also serve as keys in the maps returned to callers.
   */
  protected static final String TOOK = "took";
  protected static final String ERROR = "error";
  protected static final String DESCRIPTION = "description";
  protected static final String RESPONSE = "response";
  protected static final String CREATED = "created";
  protected static final String STATUS = "status";
  protected static final String UPDATED = "updated";
  protected static final String TOTAL = "total";
  protected static final String NODE = "node";

  protected static final String ACKNOWLEDGED = "acknowledged";
  protected static final String COMPLETED = "completed";

  @Autowired
  private CryptoService cryptoService;

  /**
   * constructURL appends each REST path straight onto this value, so a trailing slash here would
   * give paths such as "//_tasks".
   */
  @Value("${sdss.es.url}")
  public String host;

  @Autowired
  ReIndexRepository reIndexRepository;

  protected String hostUrl() {
    return host;
  }

  /**
   * Shared by every request in this class; it prefers HTTP/2, follows redirects except from HTTPS
   * to HTTP, and its timeout covers only connecting, not waiting for a reply.
   */
  protected static final HttpClient httpClient = HttpClient.newBuilder()
      .version(HttpClient.Version.HTTP_2)
      .followRedirects(HttpClient.Redirect.NORMAL)
      .connectTimeout(Duration.ofSeconds(10))
      .build();

  /**
   * 1) Load KeyRing
   * 2) Find old Index
   * 3) Create ReIndex Pipeline
   * 4) Create ReIndex Index mapping
   * 5) Stop writes on old index
   * 6) Start reindexing
   *
   * @return reindex taskId
   */
  public TitaniamResponse startReIndex() throws Exception {

    // check if reindex is running already,
    ReIndexDTO reIndexDTO = reIndexRepository.findByStatus(Status.STARTED);
    // A STARTED record is written by reIndex and changed to COMPLETED only by reindexActivate, so
    // a job that is never activated blocks every later start.
    if (reIndexDTO != null) {
      log.warn(reIndexDTO);
      throw new AppArgumentException("Reindexing for key rotation is already in progress. JobId: " + reIndexDTO.getTaskId());
    }

    KeyRing keyRing = loadKeyRingJSON();

    // Resolved before anything is created, so a keyring whose inactive keys don't hold the alias
    // fails with no change made.
    String oldIndex = findOldIndex(keyRing);

    // The pipeline is stored as sdss-tangle-pipeline-reindex, the same literal reIndex names as
    // the destination pipeline; the two must stay equal.
    createReIndexPipeline(oldIndex);

    String activeKeyName = keyRing.activeKeyName();

    // If an index with the active key's name already exists, the PUT returns an error body with no
    // acknowledged field, so the start fails here, before writes are blocked.
    createIndexMapping(activeKeyName);

    // Blocking writes before the copy starts keeps documents from reaching the old index after
    // _reindex has begun reading it, which would leave them out of the new index.
    disableWrites(true, oldIndex);

    return reIndex(oldIndex, activeKeyName);
  }

  /**
   * _tasks API for reindex status
   *
   * @param taskId - reindex task id
   */
  public TitaniamResponse reindexStatus(String taskId) throws Exception {
    log.info("Checking reindex status  for taskId {}", taskId);
    // findTaskId checks the id against the STARTED record, so status is available only for the
    // running job; a blank id selects that job.
    String task = findTaskId(taskId).getTaskId();

    // The task response carries the completed flag, the status counts and, once done, a response
    // or an error, which validateResponse turns into the result.
    URI url = constructURL(SLASH + TASKS + SLASH + task);
    JsonNode jsonNode = executeGET(url);
    return validateResponse(jsonNode);
  }

  public TitaniamResponse reindexActivate(String taskId) throws Exception {
    log.info("Activating re-index...");

    ReIndexDTO reIndexDTO = findTaskId(taskId);
    String task = reIndexDTO.getTaskId();

    URI url = constructURL(SLASH + TASKS + SLASH + task);
    JsonNode response = executeGET(url);
    // Readiness is decided by the top-level completed flag; a missing flag counts as not
    // completed.
    boolean acknowledged = acknowledgeResponse(response, COMPLETED);

    JsonNode taskRes = response.get(TASK);

    if (!acknowledged) {
      String node = taskRes.get(NODE).asText();
      throw new AppArgumentException("Reindexing " + node + " is not completed yet. Please try after some time");
    }

    String description = taskRes.get(DESCRIPTION).asText();

    // The keyring is read again rather than carried over from startReIndex, so if the file changes
    // in between, a different old index and alias target are chosen.
    KeyRing keyRing = loadKeyRingJSON();

    String oldIndex = findOldIndex(keyRing);
    String activeKeyName = keyRing.activeKeyName();

    disableWrites(false, oldIndex);

    updateAlias(oldIndex, activeKeyName);

    // update the status, only once writes and the alias are moved, so a failed step can be retried
    reIndexDTO.setDescription(description);
    reIndexDTO.setStatus(Status.COMPLETED);
    reIndexRepository.save(reIndexDTO);

    log.info("Activated re-index");
    return new TitaniamResponse("Activated Reindexing");
  }

  /**
   * Returns the STARTED record only when its task id is non-empty and the given id is blank or
   * equal to it. A blank id with no running task gives NOT_FOUND. Any other id is looked up among
   * COMPLETED records: INVALID_VALUE if absent, an already-complete error if present. Example:
   * with "a" running, "a" or "" returns the record, while "b" throws.
   */
  private ReIndexDTO findTaskId(String taskId) {
    ReIndexDTO reIndexDTO = reIndexRepository.findByStatus(Status.STARTED);
    String task = reIndexDTO != null ? reIndexDTO.getTaskId() : null;

    if (MapperUtils.isNullOrEmpty(task) && MapperUtils.isNullOrEmpty(taskId)) {
      log.error("No active tasks found");
      throw new AppArgumentException(ErrorCode.NOT_FOUND, "No active tasks found");
    } else if (!MapperUtils.isNullOrEmpty(taskId) && (MapperUtils.isNullOrEmpty(task) || !task.equals(taskId))) {
      ReIndexDTO reIndexDTOByTaskId = reIndexRepository.findByTaskIdAndStatus(taskId, Status.COMPLETED);
      if (reIndexDTOByTaskId == null) {
        log.error("Provided invalid taskId : {}", taskId);
        throw new AppArgumentException(ErrorCode.INVALID_VALUE, "Please provide the right taskId");
      } else {
        throw new AppArgumentException("Reindexing for key rotation is already complete for task: " + reIndexDTOByTaskId.getTaskId());
      }
    }
    return reIndexDTO;
  }

  /**
   * Read KeyRing JSON
   */
  private KeyRing loadKeyRingJSON() {
    log.info("Started reading keys from {}", USR_LOCAL_REINDEX);
    FileLocation fileLocation = FileLocation.getInstance();
    File file = fileLocation.absolutePath(USR_LOCAL_REINDEX);
    String jsonAsString = MapperUtils.readContents(file);

    KeyRingParser parser = new KeyRingParser();
    KeyRing keyRing = parser.parse(jsonAsString);
    log.info("Loaded {} {}", USR_LOCAL_REINDEX, keyRing.ids());
    return keyRing;
  }

  /**
   * Find index name from keys
   *
   * @param keyRing - KeyRing
   * @return old index
   */
  private String findOldIndex(KeyRing keyRing) throws Exception {
    log.info("Started finding old index from keys");
    String[] ids = keyRing.ids();
    String activeKeyName = keyRing.activeKeyName();

    String indexAliasName = ESClient.INDEX_ALIAS_NAME;

    // The _alias reply is an object keyed by each index holding the alias, which is why key ids
    // are looked up as field names below.
    URI url = constructURL(SLASH + ALIAS + SLASH + indexAliasName);

    JsonNode jsonNode = executeGET(url);

    String oldIndex = null;

    for (String keyId : ids) {
      if (keyId.equals(activeKeyName)) {
        continue;
      }

      // The key's field must exist and its text must contain the alias name; the first inactive
      // key in keyring order wins. For ids ["key-a", "key-b"] with key-b active and only key-a in
      // the reply, key-a is returned.
      if (jsonNode.get(keyId) != null && jsonNode.get(keyId).toString().contains(indexAliasName)) {
        oldIndex = keyId;
        break;
      }
    }

    // Reached when the alias sits only on the active key's index or on no keyring index at all.
    if (MapperUtils.isNullOrEmpty(oldIndex)) {
      log.error("Failed to read the existing index name from keyring {}", Arrays.toString(ids));
      throw new AppArgumentException(ErrorCode.NULL_VALUE, "Reindex failed");
    }
    log.info("Completed finding old index {} from KeyRing {}", oldIndex);
    return oldIndex;
  }

  /**
   * Create ReIndex pipeline.
   */
  private void createReIndexPipeline(String oldIndex) throws Exception {
    log.info("Create reindex pipeline");

    String path = "/_ingest/pipeline/sdss-tangle-pipeline-reindex";

    ObjectNode pipeline = ESClient.buildPipeline(TITANIAM_REINDEX_PROCESSOR, oldIndex);

    URI url = constructURL(path);
    JsonNode response = executePUT(pipeline.toString(), url);

    // A successful PUT is answered with acknowledged true; an error body lacks the field and so
    // counts as a failure, here and in the calls below.
    boolean acknowledged = acknowledgeResponse(response, ACKNOWLEDGED);

    if (!acknowledged) {
      log.error("Failed to create ReIndex pipeline {}", pipeline.toString());
      log.debug(response);
      throw new AppArgumentException(ErrorCode.NULL_VALUE, "Reindex failed while creating pipeline.");
    }

    log.info("Created reindex pipeline {}", pipeline.toString());
  }

  /**
   * create index mapping.
   */
  private void createIndexMapping(String indexName) throws Exception {
    log.info("Create mapping for index : {}", indexName);

    String path = SLASH + indexName;

    ObjectNode indexMapping = ESClient.buildIndex();

    URI url = constructURL(path);
    JsonNode response = executePUT(indexMapping.toString(), url);

    boolean acknowledged = acknowledgeResponse(response, ACKNOWLEDGED);

    if (!acknowledged) {
      log.error("Failed to create index mapping for {}", indexName);
      log.debug(response);
      throw new AppArgumentException(ErrorCode.NULL_VALUE, "Reindex failed while creating index mapping for " + indexName);
    }

    log.info("Created mapping for index : {} -> {}", indexName, indexMapping.toString());
  }

  /**
   * disable writes on the existing index while reindexing.
   *
   * @param disableWrites
   * @param indexName
   */
  private void disableWrites(boolean disableWrites, String indexName) throws Exception {
    log.info("Disable writes for old index : {}", indexName);

    String path = SLASH + indexName + "/_settings";

    // The flag is written straight into the JSON, so true sets the read-only block and false lifts
    // it; startReIndex and reindexActivate both use this method.
    String body = "{ \"index\": { \"blocks.read_only\": " + disableWrites + " } }";

    URI url = constructURL(path);
    JsonNode response = executePUT(body, url);

    boolean acknowledged = acknowledgeResponse(response, ACKNOWLEDGED);

    if (!acknowledged) {
      log.error("Failed to disable writes for {} ", indexName);
      log.debug(response);
      throw new AppArgumentException(ErrorCode.NULL_VALUE, "Reindex failed while disable writes for the existing index " + indexName);
    }
    log.info("Disabled writes for old index : {}", indexName);
  }

  /**
   * Reindex documents
   */
  private TitaniamResponse reIndex(String oldIndex, String activeIndex) throws Exception {

    log.info("Started reindexing from {} to {}", oldIndex, activeIndex);
    // wait_for_completion=false makes Elasticsearch return a task id at once, and the copy runs on
    // as that task.
    String path = "/_reindex?wait_for_completion=false";
    String body = "{\n" +
        "        \"source\": {\n" +
        "          \"index\": \"" + oldIndex + "\"\n" +
        "        },\n" +
        "        \"dest\": {\n" +
        "          \"index\": \"" + activeIndex + "\",\n" +
        "          \"pipeline\": \"sdss-tangle-pipeline-reindex\"\n" +
        "        }\n" +
        "      }";

    URI url = constructURL(path);
    HttpRequest httpRequest = HttpRequest.newBuilder()
        .uri(url)
        .header(CONTENT_TYPE, APPLICATION_JSON)
        .POST(HttpRequest.BodyPublishers.ofString(body))
        .build();
    HttpResponse<String> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());

    log.debug(response);

    JsonNode reIndexRes = new ObjectMapper().readTree(response.body());

    if (reIndexRes == null) {
      log.error("Reindex failed {} ", body);
      log.debug(response);
      throw new AppArgumentException(ErrorCode.NULL_VALUE, "Reindex failed");
    }

    // path() yields a missing node rather than null when an error reply has no task field; its
    // text is empty, which the check below catches.
    String taskId = reIndexRes.path(TASK).asText();

    if (MapperUtils.isNullOrEmpty(taskId)) {
      log.error("Reindex failed {} ", body);
      log.debug(response);
      // no task runs: the old index takes writes again
      disableWrites(false, oldIndex);
      throw new AppArgumentException(ErrorCode.NULL_VALUE, "Reindex failed");
    }

    // Later calls resolve ids against this record: it blocks new starts and is the job that status
    // and activation refer to.
    ReIndexDTO reIndexDTO = new ReIndexDTO();
    reIndexDTO.setTaskId(taskId);
    reIndexDTO.setStatus(Status.STARTED);
    reIndexDTO.setCreatedBy("system");
    reIndexRepository.save(reIndexDTO);

    log.info("Reindex started from {} -> {}. Check the status with taskId : {} ", oldIndex, activeIndex, taskId);
    return new TitaniamResponse(Map.of(TASK, taskId));
  }

  /**
   * Update alias
   *
   * @param oldIndex
   * @param activeKeyName
   */
  private boolean updateAlias(String oldIndex, String activeKeyName) throws Exception {

    log.info("Started updating alias");

    String indexAliasName = ESClient.INDEX_ALIAS_NAME;

    URI url = constructURL(SLASH + ALIASES);

    // Both actions go in one _aliases request, which Elasticsearch applies atomically, so the
    // alias is never on neither or both indexes.
    String body = "{\n" +
        "    \"actions\": [\n" +
        "        {\"remove\": {\"index\": \"" + oldIndex + "\", \"alias\": \"" + indexAliasName + "\"}},\n" +
        "        {\"add\": {\"index\": \"" + activeKeyName + "\", \"alias\": \"" + indexAliasName + "\"}}\n" +
        "    ]\n" +
        "}";

    JsonNode response = executePOST(body, url);
    boolean acknowledged = acknowledgeResponse(response, ACKNOWLEDGED);

    if (!acknowledged) {
      log.error("Failed to activate reIndex {} ", body);
      log.debug(response);

      throw new AppArgumentException(ErrorCode.INVALID_VALUE, "Failed to activate reIndex");
    }

    log.info("Removed {} and added {} from alias", oldIndex, activeKeyName);
    return true;
  }

  /**
   * The path, including any query string such as ?wait_for_completion=false, is appended as given;
   * URIBuilder then parses it and throws on characters not allowed in a URI.
   */
  private URI constructURL(String path) throws Exception {
    StringBuilder sb = new StringBuilder(hostUrl());
    return new URIBuilder(sb.append(path).toString()).build();
  }

  /**
   * The reply body is parsed whatever the HTTP status, so a failure reaches callers only as a body
   * without the fields they expect; executePUT and executeGET behave the same way.
   */
  private JsonNode executePOST(String body, URI url) throws Exception {
    log.info("Executing POST request : {}", url.toString());
    HttpRequest httpRequest = HttpRequest.newBuilder()
        .uri(url)
        .header(CONTENT_TYPE, APPLICATION_JSON)
        .POST(HttpRequest.BodyPublishers.ofString(body))
        .build();
    HttpResponse<String> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
    log.info(response);
    assert response != null : "response is null. reindexing failed";
    return new ObjectMapper().readTree(response.body());
  }

  private JsonNode executePUT(String body, URI url) throws Exception {
    log.info("Executing PUT request : {}", url.toString());
    HttpRequest httpRequest = HttpRequest.newBuilder()
        .uri(url)
        .header(CONTENT_TYPE, APPLICATION_JSON)
        .PUT(HttpRequest.BodyPublishers.ofString(body))
        .build();
    HttpResponse<String> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
    log.info(response);
    assert response != null : "response is null. reindexing failed";
    return new ObjectMapper().readTree(response.body());
  }

  private JsonNode executeGET(URI url) throws Exception {
    log.info("Executing GET request : {}", url.toString());
    HttpRequest httpRequest = HttpRequest.newBuilder()
        .uri(url)
        .GET()
        .build();
    HttpResponse<String> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
    log.debug(response);
    assert response != null : "response is null. reindexing failed";
    log.debug(new ObjectMapper().readTree(response.body()));
    return new ObjectMapper().readTree(response.body());
  }

  /**
   * A missing key gives false; otherwise asBoolean applies, so boolean true or the text "true"
   * gives true and other values give false.
   */
  private boolean acknowledgeResponse(JsonNode response, String key) {
    return response.get(key) != null ? response.get(key).asBoolean() : false;
  }

  /**
   * Validate _tasks API for reindex status
   *
   * @param jsonNode - response payload from _tasks {taskId} API
   */
  private TitaniamResponse validateResponse(JsonNode jsonNode) {
    log.info("Validating re-index task status response", jsonNode.toString());
    Map<String, Object> responseMap = new HashMap<>();
    // With no completed field, as in an error body for an unknown task, the whole body is returned
    // as the error; completed false returns RUNNING; completed true goes on to the count check.
    if (jsonNode.get(COMPLETED) != null) {
      if (!jsonNode.get(COMPLETED).asBoolean()) {
        log.debug("completed : false, response : {} ", jsonNode.toString());
        String node = jsonNode.get(TASK).get(NODE).asText();
        return new TitaniamResponse("RUNNING", "TaskId " + node + " is not completed. Please check after some time.");
      }

      log.debug("validate if completed : true");
      JsonNode taskRes = jsonNode.get(TASK);

      JsonNode taskStatus = taskRes.get(STATUS);
      int total = taskStatus.get(TOTAL).asInt();
      int created = taskStatus.get(CREATED).asInt();
      // Only created is compared with total, so a run with total 1000, 990 created and 10 counted
      // as updated is reported as not properly reindexed.
      if (total != created) {
        return new TitaniamResponse(ErrorCode.INVALID_VALUE, "Not properly ReIndexed : " + taskStatus.toString());
      }

      String description = taskRes.get(DESCRIPTION).asText();

      JsonNode response = jsonNode.get(RESPONSE);

      responseMap.put(DESCRIPTION, description);
      responseMap.put(COMPLETED, true);
      // A finished task carries either a response, whose took value in milliseconds is reported,
      // or an error, which is passed back as text.
      if (response != null) {
        int took = response.get(TOOK).asInt();
        responseMap.put(TOOK, took);
      } else {
        String error = jsonNode.get(ERROR).toString();
        log.error(error);
        responseMap.put(ERROR, error);
      }
    } else {
      String error = jsonNode.toString();
      log.error(error);
      responseMap.put(ERROR, error);
    }

    log.info("Validated re-index task status response");
    return new TitaniamResponse(responseMap);
  }
}
