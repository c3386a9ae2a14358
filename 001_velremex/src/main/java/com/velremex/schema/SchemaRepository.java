/*
 * Spring Data repository for SchemaDTO rows, looked up by name and version.
 */
package com.velremex.schema;

import java.util.List;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface SchemaRepository extends JpaRepository<SchemaDTO, Integer> {

    SchemaDTO findByNameAndVersion(String name, String version);

    SchemaDTO findByNameAndVersionAndActiveTrue(String name, String version);

    /**
     * Builds each SchemaDTO from six columns only, and caches the whole list under one fixed key,
     * 'schemas'.
     */
    @Cacheable(value = "schemaCache", key = "'schemas'")
    @Query("select new SchemaDTO(d.id, d.name, d.version, d.active, d.createdAt, d.updatedAt) from SchemaDTO d")
    List<SchemaDTO> findAllSchemas();

}
