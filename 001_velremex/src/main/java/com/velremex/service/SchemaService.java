package com.velremex.service;

import com.velremex.model.Schema;
import com.velremex.model.TangleType;
import com.velremex.schema.SchemaDTO;
import com.velremex.sql.metadata.TableSchema;

import java.util.HashMap;
import java.util.Map;

public interface SchemaService extends TableSchema {

    /**
     * As an interface field this is implicitly public static final, so every implementation shares
     * this one mutable, unsynchronized map.
     */
    Map<String, TangleType> tangleMap = new HashMap<>();

    Schema store(String tenantId, String schemaName, Schema schema);

    Schema findSchemaByName(String tenantId, String name);

    Schema update(String tenantId, String schemaId, Schema schema);

    void delete(String tenantId, String schemaId);

    TangleType findFieldTypeByName(String tenantId, String collectionName, String fieldName, String... fieldPath);

    SchemaDTO findSchemaDtoByName(String tenantId, String schemaName);

    boolean schemaExists(String tenantId, String schemaName);

}
