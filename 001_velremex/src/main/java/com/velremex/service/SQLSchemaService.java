/*
 * Persists schemas in a database with their JSON encrypted by CryptoService, and reads them back
 * decrypted. Each stored row keeps a link to the encryption key used, so reads and updates use
 * that key rather than whichever key is active now. Deletion only clears the active flag; the read
 * methods filter on active rows, while store, update and delete look rows up regardless of that
 * flag. Every write evicts the "schemas" entry of schemaCache.
 */
package com.velremex.service;

import com.velremex.crypto.Field;
import com.velremex.exception.ErrorCode;
import com.velremex.exception.TitaniamException;
import com.velremex.log.Log;
import com.velremex.model.Schema;
import com.velremex.model.TangleType;
import com.velremex.schema.EncryptionKeyDTO;
import com.velremex.schema.SchemaDTO;
import com.velremex.schema.SchemaRepository;
import com.velremex.util.AppArgumentException;
import com.velremex.util.AppStateException;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.util.ObjectUtils;

public class SQLSchemaService implements SchemaService {

    private static final Log log = Log.getLogger(SQLSchemaService.class);
    private static final String SYSTEM_USER = "system";
    public static final String STR_EMPTY = "";

    @Autowired
    SchemaRepository repository;

    @Autowired
    private CryptoService cryptoService;

    @Autowired
    private EncryptionKeyService encryptionKeyService;

    @Override
    @CacheEvict(value = "schemaCache", key = "'schemas'")
    public Schema store(String schemaName, String version, Schema schema) {

        log.trace("schemaName {} ", schemaName);

        //  Validating before adding
        SchemaDTO schemaDTOExistCheck = this.repository.findByNameAndVersion(schemaName,  version);
        if(schemaDTOExistCheck != null) {
            throw new AppArgumentException(schemaName +" already exists in DB");
        }

        // A null schema, null mappings or null properties returns null without saving anything.
        if (schema != null && schema.getMappings() != null) {
            Map<String, Object> properties = schema.getMappings().getProperties();
            if (properties == null) {
                return null;
            }
            // Field types are validated before a key is fetched or anything is encrypted.
            schema.getMappings().validateType(properties);
            EncryptionKeyDTO encryptionKeyDTO = this.getActiveKey();
            if(encryptionKeyDTO == null) {
                throw new AppArgumentException("Active key is null");
            }
            // New schemas are encrypted with the currently active key, whose DTO is saved with the
            // row for later decryption.
            String tangleSchema = this.cryptoService.tangleSchema(Field.of(encryptionKeyDTO.getName(),STR_EMPTY), schema.toJson(), false);
            SchemaDTO schemaDTO = new SchemaDTO(schemaName, version, tangleSchema, SYSTEM_USER);
            schemaDTO.setEncryptionKeyDTO(encryptionKeyDTO);
            repository.save(schemaDTO);
            return schema;
        }
        return null;
    }

    /**
     * @return active key
     */
    private EncryptionKeyDTO getActiveKey () {
        // Resolves the active key name from CryptoService to its DTO; with no active name it
        // returns null, which store turns into an error.
        String keyName = cryptoService.getActiveIndexName();
        log.trace("keyName {} ", keyName);
        if (keyName != null) {
            return this.encryptionKeyService.findByName(keyName);
        }
        return null;
    }

    @Override
    public Schema findSchemaByName(String schemaName, String version) throws AppStateException {
        log.trace("schema: {} {} ",schemaName ,version);
        SchemaDTO schemaDTO =  this.repository.findByNameAndVersionAndActiveTrue(schemaName,version);
        // ObjectUtils.isEmpty is true for null, so a missing or inactive schema throws
        // TitaniamException with DELETED_SCHEMA rather than returning null.
        if(ObjectUtils.isEmpty(schemaDTO)) {
            throw  new TitaniamException(String.format("Schema [%s] with version [%s] not found. Please create the schema or specify the version in the request ",
                    schemaName,version), ErrorCode.DELETED_SCHEMA);
        }
        String schemaContents = schemaDTO.getBody();
        EncryptionKeyDTO encryptionKeyDTO =  schemaDTO.getEncryptionKeyDTO();
        // Decrypts with the key recorded on the row, then parses the JSON into a Schema.
        String unTangleSchema = this.cryptoService.unTangleSchema(Field.of(encryptionKeyDTO.getName(),STR_EMPTY) , schemaContents);
        return Schema.deserialize(unTangleSchema);
    }

    @Override
    public boolean schemaExists(String schemaName, String version) {
        log.trace("schema: {} {} " ,schemaName ,version);
        SchemaDTO schemaDTO =  this.repository.findByNameAndVersionAndActiveTrue(schemaName,version);
        // Returns true only for an active row; a soft-deleted one reports false.
        if(ObjectUtils.isEmpty(schemaDTO)) {
            return false;
        }
        return true;
    }

    @Override
    @CacheEvict(value = "schemaCache", key = "'schemas'")
    public Schema update(String schemaName, String version, Schema schema) {
        log.trace("schemaName {} " ,schemaName);
        SchemaDTO schemaDTO =  this.repository.findByNameAndVersion(schemaName, version);
        if(schemaDTO == null) {
            log.error("No data exists for schema {} and version {} " ,schemaName, version);
            throw  new AppArgumentException(schemaName +" not exists in DB");
        }

        // Keeps the row's original key instead of the active one, and reuses the row id so the
        // save targets the existing row rather than a new one.
        EncryptionKeyDTO encryptionKeyDTO =  schemaDTO.getEncryptionKeyDTO();
        String tangleSchema = this.cryptoService.tangleSchema(Field.of(encryptionKeyDTO.getName(),STR_EMPTY), schema.toJson(), false);
        SchemaDTO updateSchemaDTO = new SchemaDTO(schemaDTO.getId(), schemaName, version,tangleSchema, SYSTEM_USER);
        updateSchemaDTO.setEncryptionKeyDTO(encryptionKeyDTO);
        this.repository.save(updateSchemaDTO);
        return schema;
    }

    @Override
    @CacheEvict(value = "schemaCache", key = "'schemas'")
    public void delete(String schemaName, String version){
        log.trace("schema: {} {} " ,schemaName ,version);
        SchemaDTO schemaDTO =  this.repository.findByNameAndVersion(schemaName,version);
        if(ObjectUtils.isEmpty(schemaDTO)) {
            log.error("No data exists for schema {} and version {} " ,schemaName, version);
            throw  new AppArgumentException(schemaName +" not exists in DB");
        }
        // Soft delete: the row stays in the table with active set to false, hidden from the read
        // methods.
        schemaDTO.setActive(false);
        this.repository.save(schemaDTO);
    }

    @Override
    public TangleType findFieldTypeByName(String schemaName, String version, String fieldPathFirst, String... fieldPathMore) {
        log.trace("findFieldType: {}, {}, {}", new Object[]{schemaName, version, fieldPathFirst});
        // findSchemaByName throws when the schema is missing, so null here comes only from a
        // schema without mappings or from findType.
        Schema schema = findSchemaByName(schemaName,version);
        if (schema != null && schema.getMappings() != null) {
            return schema.getMappings().findType(fieldPathFirst);
        }
        return null;
    }

    @Override
    public TangleType findFieldTypeByName(String tableName, String version, String columnName )   {
        // Passes an empty string as the extra path segment.
        return findFieldTypeByName(tableName,version,columnName,STR_EMPTY);
    }

    @Override
    public SchemaDTO findSchemaDtoByName(String schemaName, String version) {
        // Same active-row lookup as findSchemaByName, but returns the stored row without
        // decrypting it.
        SchemaDTO schemaDTO = this.repository.findByNameAndVersionAndActiveTrue(schemaName, version);
        if (ObjectUtils.isEmpty(schemaDTO)) {
            throw new TitaniamException(String.format("Schema [%s] with version [%s] not found. Please create the schema or specify the version in the request ",
                    schemaName, version), ErrorCode.DELETED_SCHEMA);
        }
        return schemaDTO;
    }
}
