/*
 * Hard-coded column type map. The social column of table user, and the phone_number and area_code
 * columns of contact_v2, are KEYWORD_STRONG; every other column has no type (null).
 */
package com.velremex.sql.metadata;

import com.velremex.model.TangleType;
import com.velremex.util.MapperUtils;

public class MySqlTableSchema implements TableSchema {

    @Override
    public TangleType findFieldTypeByName(String tableName, String version, String columnName) {
        if (MapperUtils.isNullOrEmpty(tableName) || MapperUtils.isNullOrEmpty(columnName)) {
            return null;
        }

        TangleType type = null;

        // Table names match case-sensitively and column names case-insensitively; the version
        // argument is not consulted. Example: (contact_v2, 1.0, AREA_CODE) gives KEYWORD_STRONG,
        // while Contact_v2 gives null.
        switch(tableName) {
            case "user":
                type = "social".equalsIgnoreCase(columnName) ? TangleType.KEYWORD_STRONG : null;
                break;

            case "contact_v2":
                type = ("phone_number".equalsIgnoreCase(columnName) || "area_code".equalsIgnoreCase(columnName)) ? TangleType.KEYWORD_STRONG : null;
                break;
        }

        return type;
    }
}
