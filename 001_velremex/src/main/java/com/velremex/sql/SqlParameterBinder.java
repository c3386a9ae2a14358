/*
 * Callback that sets a prepared statement's parameters from the rewritten values.
 */
package com.velremex.sql;

import java.sql.PreparedStatement;

public interface SqlParameterBinder {
    void bindParams(PreparedStatement preparedStatement);
}
