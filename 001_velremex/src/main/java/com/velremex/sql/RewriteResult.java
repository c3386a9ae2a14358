/*
 * Read-only view of a rewritten statement, which SqlProxyImpl uses to run the statement and bind
 * its values.
 */
package com.velremex.sql;

import com.velremex.model.TangleType;

public interface RewriteResult {
    String getSecureSql();

    String getTableName();

    CommandType getCommandType();

    TangleType columnType(String columnName);

    SqlParameterBinder parameterBinder();
}
