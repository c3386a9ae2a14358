package com.velremex.audit;

import com.velremex.log.Log;
import com.velremex.util.ErrorCode;

import java.util.List;

/**
 * Discards every event. It can stand in wherever an AuditLogger is required.
 */
class NoopAuditLogger implements AuditLogger {
  private static final Log log = Log.getLogger(NoopAuditLogger.class);

  /**
   * The warning is logged once per instance, at construction.
   */
  public NoopAuditLogger() {
    // Be loud here for visibility.
    log.warn("***NoopAuditLogger***. No audit logs will be emitted.");
  }

  /**
   * Ignores a search event.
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
      String searchTerm) {}

  /**
   * Ignores a decrypt event.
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
      int fieldLength) {}

  /**
   * Ignores an encrypt event.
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
      int fieldLength) {}

  /**
   * Ignores the audit events.
   *
   * @param auditEvents the audit events.
   */
  @Override
  public void logAuditEvents(List<AuditEvent> auditEvents) {}

  /**
   * Ignores an exception event.
   *
   * @param errorType error_type.
   * @param errorCode error_code.
   * @param className class name.
   */
  @Override
  public void logExceptionEvent(String errorType, ErrorCode errorCode, String className) {}
}
