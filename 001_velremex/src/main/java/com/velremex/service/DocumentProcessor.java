/*
 * Contract for turning schema-typed fields into tangled form and back into a chosen view. It
 * covers lists of maps, which are changed in place, and JSON streamed from a parser to a
 * generator.
 */
package com.velremex.service;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.velremex.model.ViewType;

import java.util.List;
import java.util.Map;

public interface DocumentProcessor {

  void untangle(
      List<Map<String, Object>> documents, String schemaName, String schemaVersion, ViewType viewType);

  void tangle(
      List<Map<String, Object>> documents, String schemaName, String schemaVersion);

  /**
   * Stream variants write their result to output rather than changing the input.
   */
  void tangle(JsonParser input, JsonGenerator output, String schemaName, String schemaVersion);

  void untangle(JsonParser input, JsonGenerator output, String schemaName, String schemaVersion,
      ViewType viewType);
}
