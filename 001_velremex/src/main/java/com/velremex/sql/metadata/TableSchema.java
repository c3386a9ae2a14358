/*
 * Looks up a column's tangle type by table, schema version and column name.
 */
package com.velremex.sql.metadata;

import com.velremex.model.TangleType;

public interface TableSchema {

    TangleType findFieldTypeByName(String tableName, String version, String columnName);

}
