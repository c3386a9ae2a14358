/*
 * Declares schema operations keyed by a name and version pair, plus lookup of a field's type along
 * a path; implementations also take on the TableSchema contract.
 */
package com.velremex.service;

import com.velremex.model.Schema;
import com.velremex.model.TangleType;
import com.velremex.schema.SchemaDTO;
import com.velremex.sql.metadata.TableSchema;

import java.util.HashMap;
import java.util.Map;

public interface SchemaService extends TableSchema {

    /**
     * As an interface field this map is implicitly public, static and final, so one mutable
     * instance is shared by all implementations.
     */
    Map<String, TangleType> tangleMap = new HashMap<>();

    Schema store(String schemaName, String version, Schema schema);

    Schema findSchemaByName(String schemaName, String version);

    Schema update(String schemaName, String version, Schema schema);

    void delete(String schemaName, String version);

    TangleType findFieldTypeByName(String schemaName, String version, String fieldPathFirst, String... fieldPathMore);

    SchemaDTO findSchemaDtoByName(String schemaName, String version);

    boolean schemaExists(String schemaName, String version);

}
