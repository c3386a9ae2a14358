/*
 * Walks JSON documents and passes every schema-typed scalar value through a pluggable
 * FieldProcessor, either to tangle it (encrypt through a TypeHandler) or to untangle it into a
 * requested ViewType. There are two paths. Lists of maps are rewritten in place by recursing
 * through handleMap, handleList and handleByValueType. Token streams are copied from a JsonParser
 * to a JsonGenerator by processDocument, processSingleDocument, handleArray and handleObject. Both
 * paths look up each value's TangleType by its leaf field name through SchemaService and leave
 * untyped or null values unchanged.
 */
package com.velremex.service;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.velremex.crypto.CryptoEngine;
import com.velremex.log.Log;
import com.velremex.model.TangleType;
import com.velremex.model.ViewType;
import com.velremex.schema.SchemaDTO;
import com.velremex.types.TypeHandler;
import com.velremex.types.TypeHandlerFactory;
import com.velremex.util.AppArgumentException;
import com.velremex.util.AppStateException;
import com.velremex.util.MapperUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class BaseDocumentProcessor implements DocumentProcessor {

  private static final Log log = Log.getLogger(BaseDocumentProcessor.class);

  /**
   * Token kinds that mark an array as holding scalars; handleArray tests the first element against
   * them to choose between scalar and object handling.
   */
  private static final JsonToken[] SCALAR_TOKENS = new JsonToken[] {JsonToken.VALUE_STRING,
      JsonToken.VALUE_NUMBER_INT, JsonToken.VALUE_NUMBER_FLOAT, JsonToken.VALUE_TRUE,
      JsonToken.VALUE_FALSE, JsonToken.VALUE_NULL};

  /**
   * Mask length returned in MASKED view for every type except VIEW_MASKED, so the output does not
   * reveal the value's real length.
   */
  private static final int FIXED_MASKED_LENGTH = 8;
  /**
   * Set only by the streaming untangle and read by fetchFieldValue when tracking usage; the other
   * entry points leave whatever value it last held.
   */
  private String resultViewType;

  @Autowired private CryptoService cryptoService;

  @Autowired private SchemaService schemaService;

  /**
   * Used when both services are injected into the fields; the other constructor sets them
   * directly.
   */
  public BaseDocumentProcessor() {}

  public BaseDocumentProcessor(SchemaService schemaService, CryptoService cryptoService) {
    this.schemaService = schemaService;
    this.cryptoService = cryptoService;
  }

  @Override
  public void untangle(
      List<Map<String, Object>> documents,
      String schemaName,
      String schemaVersion,
      ViewType viewType) {

    // ViewTypeHandler turns each typed value into its output for viewType, and the maps in
    // documents are changed in place.
    doProcess(
        documents,
        schemaName,
        schemaVersion,
        (tangleType, indexName, fieldName, value, engine) ->
            ViewTypeHandler.untangle(
                tangleType, indexName, fieldName, value, engine, viewType));
  }

  @Override
  public void tangle(
      List<Map<String, Object>> documents, String schemaName, String schemaVersion) {

    doProcess(
        documents,
        schemaName,
        schemaVersion,
        (tangleType, indexName, fieldName, value, engine) -> {
          // Encrypts with the handler registered for the field's type; the result replaces the
          // value in its map.
          TypeHandler handler = TypeHandlerFactory.fetchHandler(tangleType);
          return handler.encrypt(tangleType, indexName, fieldName, value, engine);
        });
  }

  // JSON Document processing

  public void doProcess(
      List<Map<String, Object>> documents,
      String schemaName,
      String schemaVersion,
      FieldProcessor fieldProcessor) {

    // An empty or null list returns before the schema check, so a null schemaName is only rejected
    // when there is work to do.
    if (documents == null || documents.isEmpty()) {
      return;
    }

    if (schemaName == null) {
      throw new AppArgumentException("Schema can't be null");
    }

    // Documents are processed concurrently on the common fork-join pool, so service calls for
    // different documents may overlap; forEach returns only once every document is done.
    documents
        .parallelStream()
        .forEach(
            document ->
                processDocument(document, schemaName, schemaVersion, fieldProcessor));
  }

  public void processDocument(
      Map<String, Object> document,
      String schemaName,
      String schemaVersion,
      FieldProcessor fieldProcessor) {

    // default to the active index, a document may override it via "_activeIndexName".
    String activeIndexName = cryptoService.getActiveIndexName();
    // check key presence
    if (document.containsKey("_activeIndexName")) {
      // The override must be a String for this cast, and a null or empty value keeps the service's
      // active index. The key itself stays in the document and is walked like any other field.
      String indexName = (String) document.get("_activeIndexName");
      if (!MapperUtils.isNullOrEmpty(indexName)) {
        activeIndexName = indexName;
      }
    }
    handleMap(document, schemaName, schemaVersion, fieldProcessor, activeIndexName);
  }

  public Map<String, Object> handleMap(
      Map<String, Object> sourceAsMap,
      String schemaName,
      String schemaVersion,
      FieldProcessor fieldProcessor,
      String activeIndexName) {

    if (sourceAsMap == null) {
      return null;
    }

    // Values are replaced through setValue, so the map is rewritten in place. Nested maps come
    // back as the same instance, while list and array values are replaced by new lists.
    for (Map.Entry<String, Object> entry : sourceAsMap.entrySet()) {

      Object result =
          handleByValueType(
              entry.getKey(),
              entry.getValue(),
              schemaName,
              schemaVersion,
              fieldProcessor,
              activeIndexName);
      entry.setValue(result);
    }

    return sourceAsMap;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public Object handleByValueType(
      String fieldName,
      Object value,
      String schemaName,
      String schemaVersion,
      FieldProcessor fieldProcessor,
      String indexName) {

    Object returnValue = null;
    if (value instanceof Map) {
      returnValue =
          handleMap((Map) value, schemaName, schemaVersion, fieldProcessor, indexName);

    } else if (value instanceof List || value instanceof Object[]) {
      // An Object[] is viewed as a List so both shapes share one loop; because handleList builds a
      // new ArrayList, an array value is stored back as a List.
      List<Object> values =
          value instanceof Object[] ? Arrays.asList((Object[]) value) : (List) value;
      returnValue =
          handleList(fieldName, values, schemaName, schemaVersion, fieldProcessor, indexName);

    } else {

      // Lookup uses the leaf key only, so a field name is typed the same way at any depth, and
      // list elements are looked up under the name of the list's key.
      TangleType tangleType =
          schemaService.findFieldTypeByName(schemaName, schemaVersion, fieldName);
      if (tangleType == null || value == null) {
        // if field type does not exists, or the value is null, then keep it as it is.
        return value;
      }

      // Non-null values are turned into text first, so an Integer 42 reaches the processor as
      // "42", and the map receives whatever object the processor returns.
      returnValue =
          fieldProcessor.doProcess(
              tangleType, indexName, fieldName, String.valueOf(value),
              cryptoService.getCryptoEngine());
    }

    return returnValue;
  }

  public List<Object> handleList(
      final String fieldName,
      List<Object> values,
      String schemaName,
      String schemaVersion,
      FieldProcessor fieldProcessor,
      String indexName) {

    // Elements are processed in order into a fresh list; nested lists and maps go back through
    // handleByValueType with the same field name.
    List<Object> processedValues = new ArrayList<>();
    for (Object value : values) {
      Object result =
          handleByValueType(
              fieldName, value, schemaName, schemaVersion, fieldProcessor, indexName);
      processedValues.add(result);
    }

    return processedValues;
  }

  // JSON Stream processing
  @Override
  public void tangle(JsonParser input, JsonGenerator output, String schemaName,
      String schemaVersion) {

    // Checked IOException and ParseException from the walk are wrapped in AppStateException, since
    // this interface method declares none.
    try {
      doProcess(input, output, schemaName, schemaVersion, (tangleType, indexName, fieldName, value,
          cryptoEngine) -> {
        TypeHandler handler = TypeHandlerFactory.fetchHandler(tangleType);
        return handler.encrypt(tangleType, indexName, fieldName, value, cryptoEngine);
      });
    } catch (IOException | ParseException e) {
      throw new AppStateException(e);
    }
  }

  @Override
  public void untangle(JsonParser input, JsonGenerator output, String schemaName,
      String schemaVersion, ViewType viewType) {
    // Recorded before the walk, so every usage tracked in fetchFieldValue carries the requested
    // view name.
    this.resultViewType = viewType.name();
    try {
      doProcess(input, output, schemaName, schemaVersion,
          (tangleType, indexName, fieldName, value, cryptoEngine) -> ViewTypeHandler.untangle(
              tangleType, indexName, fieldName, value, cryptoEngine, viewType));
    } catch (IOException | ParseException e) {
      throw new AppStateException(e);
    }
  }


  public void doProcess(JsonParser input, JsonGenerator output, String schemaName,
      String schemaVersion, FieldProcessor fieldProcessor) throws IOException, ParseException {

    // Unlike the list path, a null schema is rejected before the stream is read at all.
    if (schemaName == null) {
      throw new AppArgumentException("Schema can't be null");
    }

    processDocument(input, output, schemaName, schemaVersion, fieldProcessor);
  }

  public void processDocument(JsonParser input, JsonGenerator output, String schemaName,
      String schemaVersion, FieldProcessor fieldProcessor) throws IOException, ParseException {

    // Only a top-level array or object is handled; for any other first token nothing is written to
    // output.
    JsonToken token = input.nextToken();
    // unwrap the array.
    if (token == JsonToken.START_ARRAY) {
      output.writeStartArray();

      // Inside a top-level array each object is one document, and any other entry, including a
      // nested array, is copied to output unchanged.
      while (input.nextToken() != JsonToken.END_ARRAY) {
        if (input.currentToken() != JsonToken.START_OBJECT) {
          // an entry that is no document is written as it is
          output.copyCurrentStructure(input);
          continue;
        }
        processSingleDocument(input, output, schemaName, schemaVersion, fieldProcessor);
      }

      output.writeEndArray();

    } else if (token == JsonToken.START_OBJECT) {
      processSingleDocument(input, output, schemaName, schemaVersion, fieldProcessor);
    }
  }

  private void processSingleDocument(JsonParser input, JsonGenerator output, String schemaName,
      String schemaVersion, FieldProcessor fieldProcessor) throws IOException, ParseException {

    output.writeStartObject();

    // Each FIELD_NAME is followed by reading its value token, so handleByValueType always starts
    // on a value while currentName still names its field.
    while (input.nextToken() != JsonToken.END_OBJECT) {

      if (input.currentToken() == JsonToken.FIELD_NAME) {
        // what is next token?
        input.nextToken();
        // now recursively handle and write to output
        handleByValueType(input, output, schemaName, schemaVersion, fieldProcessor);
      }
    }

    output.writeEndObject();
  }


  private void handleByValueType(JsonParser input, JsonGenerator output, String schemaName,
      String schemaVersion, FieldProcessor fieldProcessor) throws IOException, ParseException {

    if (input.currentToken() == JsonToken.START_OBJECT) {
      handleObject(input, output, schemaName, schemaVersion, fieldProcessor);

    } else if (input.currentToken() == JsonToken.START_ARRAY) {
      handleArray(input, output, schemaName, schemaVersion, fieldProcessor);

    } else {
      // current token is a scalar field value
      Object fieldValue =
          fetchFieldValue(input, input.currentName(), schemaName, schemaVersion, fieldProcessor);
      // Scalars are written with their own field name, so this branch serves values that are
      // members of an object.
      output.writeObjectField(input.currentName(), fieldValue);
    }
  }

  private void handleArray(JsonParser input, JsonGenerator output, String schemaName,
      String schemaVersion, FieldProcessor fieldProcessor) throws IOException, ParseException {

    // for array the current name is array field
    output.writeFieldName(input.currentName());
    // The field name is written before the array, so arrays here are always object members;
    // top-level arrays go through processDocument.
    output.writeStartArray();

    // check for next item
    while (input.nextToken() != JsonToken.END_ARRAY) {

      // array with primitive entries.
      if (Arrays.stream(SCALAR_TOKENS).anyMatch(input.currentToken()::equals)) {
        // Once the first element is a scalar, this loop consumes the rest up to END_ARRAY, and the
        // break skips the outer nextToken, which would otherwise read past the array's end.
        do { // array primitive entry
          // The element's own context is the array, so its parent holds the owning field's name:
          // for "tags": ["a","b"] both elements are looked up as field "tags".
          Object fieldValue =
              fetchFieldValue(input, input.getParsingContext().getParent().getCurrentName(),
                  schemaName, schemaVersion, fieldProcessor);
          output.writeObject(fieldValue);
          // move to next
          input.nextToken();
        } while (input.currentToken() != JsonToken.END_ARRAY); // till array entries are processed.
        break;
      }

      // array with object entries: each entry is handled as a document.
      processSingleDocument(input, output, schemaName, schemaVersion, fieldProcessor);
    }

    output.writeEndArray();
  }

  private void handleObject(JsonParser input, JsonGenerator output, String schemaName,
      String schemaVersion, FieldProcessor fieldProcessor) throws IOException, ParseException {

    // current name must be a field.
    output.writeFieldName(input.currentName());

    // an object reached through a field name always sits in an object.
    output.writeStartObject();
    // Nested fields are walked with the same value dispatch as a document's top level.
    handleObjectByType(input, output, schemaName, schemaVersion, fieldProcessor);
    output.writeEndObject();
  }

  private void handleObjectByType(JsonParser input, JsonGenerator output, String schemaName,
      String schemaVersion, FieldProcessor fieldProcessor) throws IOException, ParseException {

    while (input.nextToken() != JsonToken.END_OBJECT) {

      if (input.currentToken() == JsonToken.FIELD_NAME) {
        // what is next token?
        input.nextToken();
        // now recursively handle and write to output
        handleByValueType(input, output, schemaName, schemaVersion, fieldProcessor);
      }
    }
  }

  private Object fetchFieldValue(JsonParser input, String fieldName, String schemaName,
      String schemaVersion, FieldProcessor fieldProcessor) throws IOException {

    // The schema is fetched only to credit the usage to its creator; a missing schema gives a null
    // user.
    TangleType tangleType = schemaService.findFieldTypeByName(schemaName, schemaVersion, fieldName);
    SchemaDTO schemaDTO = schemaService.findSchemaDtoByName(schemaName, schemaVersion);
    // now we can track the usage of a field
    String userName = schemaDTO != null ? schemaDTO.getCreatedBy() : null;
    // Untyped fields and JSON nulls are copied with their original JSON type rather than as text.
    if (tangleType == null || input.currentToken() == JsonToken.VALUE_NULL) {
      return fetchObject(input);
    }

    // Only typed non-null values are counted, tagged with resultViewType, which stays null until a
    // streaming untangle has run. This path always uses the service's active index name, with no
    // per-document override.
    cryptoService.trackUsage(schemaName, schemaVersion, userName, fieldName, tangleType.name(),
        this.resultViewType);

    // now we are sure that, its a valid field then process further.
    return fieldProcessor.doProcess(tangleType, cryptoService.getActiveIndexName(), fieldName,
        input.getText(), cryptoService.getCryptoEngine());
  }

  private Object fetchObject(JsonParser input) throws IOException {
    // The default case keeps this text.
    Object result = input.getText();
    switch (input.currentToken()) {
      case VALUE_STRING:
        result = input.getText();
        break;

      case VALUE_NUMBER_FLOAT:
      case VALUE_NUMBER_INT:
        // Numbers keep their parsed Java type, so 42 is written back as a number rather than the
        // string "42".
        result = input.getNumberValue();
        break;

      case VALUE_FALSE:
      case VALUE_TRUE:
        result = input.getBooleanValue();
        break;

      case VALUE_NULL:
        result = null;
        break;

      default:
        // for other types use default getText method's output
        break;
    }

    return result;
  }

  /**
   * Produces the output of a tangled field value for the requested view type.
   */
  private static class ViewTypeHandler {

    static Object untangle(
        TangleType tangleType,
        String indexName,
        String fieldName,
        String value,
        CryptoEngine cryptoEngine,
        ViewType viewType) {

      // Lowercased once here, so both the CLEAR decrypt and the TANGLED re-encryption receive the
      // name in lower case.
      fieldName = fieldName.toLowerCase();
      switch (viewType) {
        case CLEAR:
          {
            // use normal handler
            TypeHandler handler = TypeHandlerFactory.fetchHandler(tangleType);
            return handler.decrypt(tangleType, indexName, fieldName, value, cryptoEngine);
          }

        // A value of any type other than VIEW_MASKED becomes "xxxxxxxx" (FIXED_MASKED_LENGTH),
        // whatever its length.
        case MASKED:
          // masked output must have same characters length as actual.
          if (TangleType.VIEW_MASKED.equals(tangleType)) {
            // For "secret" this gives "xxxxxx", six characters.
            return "x".repeat(value.length());

          } else {
            // for all other type but viewMasked, use fixed length of 'x'
            return "x".repeat(FIXED_MASKED_LENGTH);
          }

        case TANGLED:
          // viewMasked values are encrypted with the keyword strong handler, others stay as they are.
          if (TangleType.VIEW_MASKED.equals(tangleType)) {
            // VIEW_MASKED values are re-encrypted as KEYWORD_STRONG; every other type leaves
            // through the break and is returned as received.
            TypeHandler handler =
                TypeHandlerFactory.fetchHandler(TangleType.KEYWORD_STRONG);
            return handler.encrypt(
                TangleType.KEYWORD_STRONG, indexName, fieldName, value, cryptoEngine);
          }
          break;

        case REDACTED:
          // REDACTED keeps the field but empties it, for any type.
          return "";

        default:
          throw new AppArgumentException("Unsupported type: " + viewType);
      }

      // Reached only from TANGLED when the type is not VIEW_MASKED.
      return value;
    }
  }

  /**
   * One value transformation, called with the field's type, the index name chosen for the
   * document, the field name and the value as text; tangle and untangle each supply it as a
   * lambda.
   */
  interface FieldProcessor {
    Object doProcess(
        TangleType tangleType,
        String indexName,
        String fieldName,
        String value,
        CryptoEngine engine);
  }
}
