package com.velremex.audit;

import com.velremex.log.Log;
import com.velremex.util.ErrorCode;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Writes each event as one JSON-style line. The named logger used decides where the line ends up.
 */
class SimpleAuditLogger implements AuditLogger {

  /**
   * These logger names are what route output, so changing one moves that event type elsewhere.
   */
  private static final Log searchLogger = Log.getLogger("titaniam.plugin.search.index");
  private static final Log tangleLogger = Log.getLogger("titaniam.plugin.tangle.index");
  private static final Log untangleLogger = Log.getLogger("titaniam.plugin.untangle.index");
  private static final Log auditEventLogger = Log.getLogger("titaniam.plugin.audit.event.index");

  /**
   * Log a search event in the index titaniam.plugin.search.index.
   *
   * @param index index name.
   * @param fieldName field name.
   * @param fieldType field type.
   * @param searchType search type.
   * @param searchTerm search term.
   */
  @Override
  public void logSearchEvent(
      String cluster,
      String index,
      String fieldName,
      String fieldType,
      String searchType,
      String searchTerm) {
    // Placeholders are filled in order. The timestamp is taken at call time, and no user name is
    // written for searches.
    searchLogger.info(
        "{\"cluster\":\"{}\", \"index\":\"{}\", \"field_name\":\"{}\", \"field_type\":\"{}\", "
            + "\"search_type\":\"{}\", \"search_term\":\"{}\", \"plugin_timestamp\": \"{}\", \"log_index\":\"search\"}",
        cluster,
        index,
        fieldName,
        fieldType,
        searchType,
        searchTerm,
        System.currentTimeMillis());
  }

  /**
   * Log an decrypt event in the index titaniam.plugin.untangle.index.
   *
   * @param cluster Tree cluster name.
   * @param index index name.
   * @param userName user name.
   * @param docId document id.
   * @param fieldName field name.
   * @param fieldType field type.
   * @param fieldLength field length.
   */
  @Override
  public void logDecryptEvent(
      String cluster,
      String index,
      String userName,
      String docId,
      String fieldName,
      String fieldType,
      int fieldLength) {
    // userName is accepted but not written; docId and fieldLength are.
    untangleLogger.info(
        "{\"cluster\":\"{}\", \"index\":\"{}\", \"doc_id\":\"{}\", \"field_name\":\"{}\", "
            + "\"field_type\":\"{}\", \"field_length\":\"{}\", "
            + "\"plugin_timestamp\": \"{}\", \"log_index\":\"untangle\"}",
        cluster,
        index,
        docId,
        fieldName,
        fieldType,
        fieldLength,
        System.currentTimeMillis());
  }

  /**
   * Log an encrypt event in the index titaniam.plugin.tangle.index.
   *
   * @param cluster Tree cluster name.
   * @param index index name.
   * @param userName user name.
   * @param docId document id.
   * @param fieldName field name.
   * @param fieldType field type.
   * @param fieldLength field length.
   */
  @Override
  public void logEncryptEvent(
      String cluster,
      String index,
      String userName,
      String docId,
      String fieldName,
      String fieldType,
      int fieldLength) {
    // Same fields as the decrypt line plus a fixed "rejection":"false".
    tangleLogger.info(
        "{\"cluster\":\"{}\", \"index\":\"{}\", \"doc_id\":\"{}\", \"field_name\":\"{}\", "
            + "\"field_type\":\"{}\", \"field_length\":\"{}\", "
            + "\"plugin_timestamp\": \"{}\", \"rejection\":\"false\", \"log_index\":\"tangle\"}",
        cluster,
        index,
        docId,
        fieldName,
        fieldType,
        fieldLength,
        System.currentTimeMillis());
  }

  /**
   * Log the summarized audit events in the index titaniam.plugin.audit.event.index.
   *
   * @param auditEvents the audit events.
   */
  @Override
  public void logAuditEvents(List<AuditEvent> auditEvents) {
    // One timestamp is used for the whole batch, so every summarized line carries the same
    // plugin_timestamp.
    auditEventLogger.info(summarize(auditEvents, System.currentTimeMillis()));
  }

  /**
   * Log an exception event in the index titaniam.plugin.audit.event.index.
   *
   * @param errorType error_type.
   * @param errorCode error_code.
   * @param className class name.
   */
  @Override
  public void logExceptionEvent(String errorType, ErrorCode errorCode, String className) {
    // errorCode is written through its string form.
    auditEventLogger.info(
        "{\"error_type\":\"{}\", \"error_code\":\"{}\", \"class_name\":\"{}\", "
            + "\"action\":\"exception\", \"plugin_timestamp\": \"{}\", \"log_index\":\"audit\"}",
        errorType,
        errorCode,
        className,
        System.currentTimeMillis());
  }

  /**
   * Summarizes the audit log into JSON string.
   *
   * @param events audit events.
   * @return newline-separated JSON formatted strings, one per distinct event.
   */
  public static String summarize(List<AuditEvent> events, long timeStamp) {
    // An empty batch yields an empty string. A null list throws here.
    if (events.size() == 0) {
      return "";
    }

    // Equal events collapse into one entry, with Integer::sum adding the counts. For example,
    // three equal events give count 3. Output order follows the map's iteration, not input order.
    final Map<AuditEvent, Integer> eventToCount = events
        .stream()
        .collect(Collectors.toConcurrentMap(e -> e, e -> 1, Integer::sum));

    final StringBuilder builder = new StringBuilder();
    // A newline goes only between entries, e.g. two distinct events give "json1\njson2" with no
    // trailing newline.
    eventToCount
        .forEach((event, count) -> builder
            .append(builder.length() > 0 ? "\n" : "")
            .append(event.toJson(count, timeStamp)));
    return builder.toString();
  }
}
