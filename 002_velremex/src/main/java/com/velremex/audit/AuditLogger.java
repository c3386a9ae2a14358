package com.velremex.audit;

import com.velremex.util.ErrorCode;

import java.util.List;
import java.util.Objects;

/** Interface for audit logging. Adds support for decorator */
public interface AuditLogger {

  /**
   * Log a search event.
   *
   * @param index index name
   * @param fieldName field name
   * @param fieldType field type
   * @param searchType search type
   * @param searchTerm search term
   */
  void logSearchEvent(
      String cluster,
      String index,
      String fieldName,
      String fieldType,
      String searchType,
      String searchTerm);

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
  void logDecryptEvent(
      String cluster,
      String index,
      String userName,
      String docId,
      String fieldName,
      String fieldType,
      int fieldLength);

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
  void logEncryptEvent(
      String cluster,
      String index,
      String userName,
      String docId,
      String fieldName,
      String fieldType,
      int fieldLength);

  /**
   * Log multiple audit events.
   *
   * @param auditEvents list of audit events
   */
  void logAuditEvents(List<AuditEvent> auditEvents);

  /**
   * Log a exception event.
   *
   * @param errorType error type
   * @param errorCode error code
   * @param className class name
   */
  void logExceptionEvent(String errorType, ErrorCode errorCode, String className);

  /** Types of actions */
  enum Action {
    /**
     * Constants are lowercase because toJson writes action.name().toLowerCase(), so renaming one
     * changes the "action" text in emitted logs.
     */
    tangle,
    untangle,
    search,
    exception,
  }

  /** Audit event */
  public static class AuditEvent {
    private String cluster;
    private String index;
    private String userName;
    private String fieldName;
    private String fieldType;
    private Action action;

    /**
     * Constructs an audit event. A user name of null implies a search event.
     *
     * @param cluster Tree cluster name.
     * @param index index name.
     * @param userName user name. Not used for a search event.
     * @param fieldName field name.
     * @param fieldType field type.
     * @param action audit event action
     */
    public AuditEvent(
        String cluster,
        String index,
        String userName,
        String fieldName,
        String fieldType,
        Action action) {
      this.cluster = cluster;
      this.index = index;
      // userName is stored and written by toJson, but equals and hashCode ignore it.
      this.userName = userName;
      this.fieldName = fieldName;
      this.fieldType = fieldType;
      this.action = action;
    }

    /**
     * Returns the cluster name.
     *
     * @return the cluster name.
     */
    public String getCluster() {
      return this.cluster;
    }

    /**
     * Returns the index name.
     *
     * @return the index name.
     */
    public String getIndex() {
      return this.index;
    }

    /**
     * Returns the field name.
     *
     * @return the field name.
     */
    public String getFieldName() {
      return this.fieldName;
    }

    /**
     * Returns the field type.
     *
     * @return the field type.
     */
    public String getFieldType() {
      return this.fieldType;
    }

    /**
     * Events that differ only in userName are equal, so summarize merges them into one line with a
     * combined count.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      AuditEvent that = (AuditEvent) o;
      return Objects.equals(cluster, that.cluster)
          && Objects.equals(index, that.index)
          && Objects.equals(fieldName, that.fieldName)
          && Objects.equals(fieldType, that.fieldType)
          && action == that.action;
    }

    @Override
    public int hashCode() {
      // Must use the same fields as equals, because events are map keys when summarized.
      return Objects.hash(cluster, index, fieldName, fieldType, action);
    }

    /**
     * Converts the audit event to a JSON string.
     *
     * @param count number of occurrences of the event.
     * @param timestamp timestamp of the event.
     * @return JSON representation of the audit event.
     */
    public String toJson(int count, long timestamp) {
      // Every value is written inside quotes, numbers included. For example, count 3 and timestamp
      // 1000 give "count":"3" and "plugin_timestamp":"1000". A null field is written as the text
      // null, e.g. "user_name":"null" for search events.
      final StringBuilder sb = new StringBuilder("{\"cluster\":\"");
      sb.append(cluster);
      sb.append("\", \"index\":\"").append(index);
      sb.append("\", \"user_name\":\"").append(userName);
      sb.append("\", \"field_name\":\"").append(fieldName);
      sb.append("\", \"field_type\":\"").append(fieldType);
      sb.append("\", \"plugin_timestamp\":\"").append(timestamp);
      // action must not be null, or name() throws NullPointerException.
      sb.append("\", \"action\":\"").append(action.name().toLowerCase());
      sb.append("\", \"count\":\"").append(count);
      sb.append("\", \"rejection\":\"").append("false");
      sb.append("\", \"log_index\":\"audit\"}");
      return sb.toString();
    }
  }
}
