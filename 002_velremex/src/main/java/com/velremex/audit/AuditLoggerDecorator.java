package com.velremex.audit;

/** Abstract base class that provides support for decorator pattern in audit logging. */
public abstract class AuditLoggerDecorator implements AuditLogger {
  /**
   * The wrapped logger that receives every call a subclass does not override. It is protected so
   * subclasses can forward to it.
   */
  protected AuditLogger auditLogger;

  /**
   * Constructs a decorator for the given audit logger.
   *
   * @param auditLogger audit logger.
   */
  public AuditLoggerDecorator(AuditLogger auditLogger) {
    // The delegate is not checked here; a null delegate fails only on the first forwarded call.
    this.auditLogger = auditLogger;
  }

  /**
   * Log a search event.
   *
   * @param index index name
   * @param fieldName field name
   * @param fieldType field type
   * @param searchType search type
   * @param searchTerm search term
   */
  @Override
  public void logSearchEvent(
      String cluster,
      String index,
      String fieldName,
      String fieldType,
      String searchType,
      String searchTerm) {
    // Plain pass-through. logAuditEvents and logExceptionEvent are not implemented here, so
    // concrete subclasses must supply them.
    auditLogger.logSearchEvent(cluster, index, fieldName, fieldType, searchType, searchTerm);
  }

  /**
   * Log a decryption event.
   *
   * @param index index name
   * @param userName user name
   * @param docId document id
   * @param fieldName field name
   * @param fieldType field type
   * @param fieldLength field length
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
    auditLogger.logDecryptEvent(cluster, index, userName, docId, fieldName, fieldType, fieldLength);
  }

  /**
   * Log a encryption event.
   *
   * @param index index name
   * @param userName user name
   * @param docId document id
   * @param fieldName field name
   * @param fieldType field type
   * @param fieldLength field length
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
    auditLogger.logEncryptEvent(cluster, index, userName, docId, fieldName, fieldType, fieldLength);
  }
}
