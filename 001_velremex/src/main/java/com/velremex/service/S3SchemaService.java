/*
 * Stores and reads schemas in S3 through AWSS3Service, keyed by name only; the version arguments
 * are not consulted. Writes return the schema as read back from S3, and Spring's schemaCache keeps
 * results under the schema name whenever the name is non-null.
 */
package com.velremex.service;

import com.velremex.model.Schema;
import com.velremex.model.TangleType;
import com.velremex.schema.SchemaDTO;
import com.velremex.util.AppArgumentException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;

public class S3SchemaService implements SchemaService {

    @Autowired
    private AWSS3Service awsS3Service;

    @Override
    @CachePut(value = "schemaCache", key = "#name", condition = "#name!=null")
    public Schema store(String name, String version, Schema schema) {
        boolean isExist = awsS3Service.doesSchemaExist(name);
        if(isExist) {
            throw  new AppArgumentException(name +" already exists in S3");
        }
        awsS3Service.storeSchema(name,schema);
        return awsS3Service.fetchSchema(name);
    }

    @Override
    @Cacheable(value = "schemaCache", key = "#name", condition = "#name!=null")
    public Schema findSchemaByName(String name, String version) {
        boolean isExist  = awsS3Service.doesSchemaExist(name);
        if(!isExist) {
            throw  new AppArgumentException(name +" doesn't exists in S3");
        }
        return awsS3Service.fetchSchema(name);
    }

    @Override
    @CachePut(value = "schemaCache", key = "#name", condition = "#name!=null")
    public Schema update(String name, String version, Schema schema) {
        boolean isExist  = awsS3Service.doesSchemaExist(name);
        if(!isExist) {
            throw  new AppArgumentException(name +" doesn't exists in S3");
        }
        awsS3Service.storeSchema(name,schema);
        tangleMap.clear();
        return awsS3Service.fetchSchema(name);
    }

    @Override
    public void delete(String name, String version) {
        // no support
    }

    @Override
    @CachePut(value = "schemaCache", condition = "#schemaName!=null")
    public TangleType findFieldTypeByName(String schemaName, String version, String fieldPathFirst, String... fieldPathMore) {
        // Looks up only fieldPathFirst in the schema's mappings; a schema without mappings yields
        // null.
        Schema schema = findSchemaByName(schemaName,version);
        if (schema != null && schema.getMappings() != null) {
            return schema.getMappings().findType(fieldPathFirst);
        }
        return null;
    }


    @Override
    public TangleType findFieldTypeByName(String tableName, String version, String columnName) {
        return findFieldTypeByName(tableName,"1.0",columnName,"");
    }

    @Override
    public SchemaDTO findSchemaDtoByName(String schemaName, String version) {
        return null;
    }

    @Override
    public boolean schemaExists(String schemaName, String schemaVersion) {
        return false;
    }
}
