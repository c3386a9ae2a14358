/*
 * Entry point that runs one SQL string for a view type and schema version.
 */
package com.velremex.sql;

import com.velremex.model.TitaniamResponse;
import com.velremex.model.ViewType;

public interface SqlProxy {

    public abstract TitaniamResponse execute(ViewType viewType, String schemaVersion, String sqlQuery);

}
