package com.velremex.audit;

import com.velremex.util.ErrorCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Implementation of a buffered audit logger. Delegates actual logging to a concrete logger. */
public class BufferedAuditLogger extends AuditLoggerDecorator {
  /**
   * An automatic flush happens once the buffer holds this many events. The value is also the
   * buffer's initial capacity.
   */
  private static final int BUFFER_SIZE = 5000;

  /**
   * Instantiates a buffered audit logger.
   *
   * @param auditLogger - concrete audit logger that must be delegated to.
   */
  public BufferedAuditLogger(AuditLogger auditLogger) {
    super(auditLogger);
  }

  /**
   * Log an encryption event.
   *
   * @param index index name.
   * @param userName user name.
   * @param docId document id.
   * @param fieldName field name.
   * @param fieldType field type.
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
    // docId and fieldLength are dropped, so events can aggregate on cluster, index, field and
    // action.
    logAuditEvent(cluster, index, userName, fieldName, fieldType, Action.tangle);
  }

  /**
   * Log a decryption event.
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
    logAuditEvent(cluster, index, userName, fieldName, fieldType, Action.untangle);
  }

  /**
   * Log a search event.
   *
   * <p>Note the user-name is sent as null here.
   *
   * @param cluster Tree cluster name.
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
    // The null user name marks this as a search event.
    logAuditEvent(cluster, index, null, fieldName, fieldType, Action.search);
  }

  @Override
  public void logAuditEvents(List<AuditEvent> auditEvents) {
    // Not buffered: batches go straight to the delegate. They can therefore be emitted before
    // older events still waiting in the buffer.
    auditLogger.logAuditEvents(auditEvents);
  }

  @Override
  public void logExceptionEvent(String errorType, ErrorCode errorCode, String className) {
    // Exceptions bypass the buffer and are emitted immediately.
    auditLogger.logExceptionEvent(errorType, errorCode, className);
  }

  private void logAuditEvent(
      String cluster, String index, String userName, String fieldName, String fieldType,
      Action action) {
    final AuditEvent auditEvent =
        new AuditEvent(cluster, index, userName, fieldName, fieldType, action);
    this.eventBuffer.add(auditEvent);
    // Below the threshold, events stay in memory until flush is called.
    if (this.eventBuffer.size() >= BUFFER_SIZE) {
      flush();
    }
  }

  /**
   * Collections.synchronizedList makes each add, copy and clear hold the list's lock.
   */
  private List<AuditEvent> eventBuffer =
      Collections.synchronizedList(new ArrayList<AuditEvent>(BUFFER_SIZE));

  /** Flush the audit events. Aggregates and emits the logs. */
  public synchronized void flush() {
    // The buffer is copied before clearing, so the delegate gets a list that later adds cannot
    // change. An empty buffer still produces a delegate call with an empty list.
    List<AuditEvent> eventsCopy;
    synchronized (this.eventBuffer) {
      eventsCopy = new ArrayList<AuditEvent>(this.eventBuffer);
      this.eventBuffer.clear();
    }
    auditLogger.logAuditEvents(eventsCopy);
  }
}
