/*
 * Callers create rows with the four-argument constructor, or with the five-argument one to
 * overwrite an existing id, and link the encryption key through its setter; the six-argument
 * constructor serves list queries that need metadata without the body. Hibernate fills created_at
 * on insert and updated_at on each update.
 */
package com.velremex.schema;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * Each row in sdss_schema holds one tangled schema body per name and version, tied to the key it
 * was tangled with. A schema is deleted by clearing active, and new rows start active.
 */
@Entity
@Table(name = "sdss_schema")
public class SchemaDTO implements Serializable {

    /**
     * Identity column; stays null for new rows until insert, and a non-null id makes a save target
     * that row.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Integer id;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "version", nullable = false)
    private String version;

    /**
     * The tangled schema text, stored as a large object; required, so it must be set before
     * saving.
     */
    @Lob
    @Column(name = "body", nullable = false)
    private String body;

    /**
     * Starts true for every new object; only the projection constructor sets it from a stored
     * value.
     */
    @Column(name = "active", nullable = false)
    private boolean active = true;

    @Column(name = "created_by", nullable = false)
    private String createdBy;

    @CreationTimestamp
    @Column(name = "created_at", nullable = false, updatable = false)
    private LocalDateTime createdAt;

    /**
     * Hibernate refreshes this on each update, including a save made through the id constructor.
     */
    @UpdateTimestamp
    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    /**
     * Optional join column that no constructor sets, so setEncryptionKeyDTO must be called to
     * record the key. As a ManyToOne without a fetch type it loads eagerly by the JPA default.
     */
    @ManyToOne
    @JoinColumn(name = "encryption_key_id")
    private EncryptionKeyDTO encryptionKeyDTO;

    /**
     * No-arg constructor required by JPA.
     */
    public SchemaDTO() {
    }

    /**
     * Leaves id, the timestamps and the key link null, so saving inserts a new row.
     */
    public SchemaDTO(String name, String version, String body, String createdBy) {
        this.name = name;
        this.version = version;
        this.body = body;
        this.createdBy = createdBy;
    }

    /**
     * With an existing id, saving overwrites that row; created_at keeps its stored value.
     */
    public SchemaDTO(Integer id, String name, String version, String body, String createdBy) {
        this(name, version, body, createdBy);
        this.id = id;
    }

    /**
     * Used by the constructor projection in SchemaRepository, so the parameter types must match
     * the attribute types. body and encryptionKeyDTO stay null.
     */
    public SchemaDTO(Integer id, String name, String version, boolean active, LocalDateTime createdAt,
                     LocalDateTime updatedAt) {
        // createdBy stays null as well, since this constructor has no parameter for it.
        this.id = id;
        this.name = name;
        this.version = version;
        this.active = active;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(LocalDateTime updatedAt) {
        this.updatedAt = updatedAt;
    }

    public EncryptionKeyDTO getEncryptionKeyDTO() {
        return encryptionKeyDTO;
    }

    public void setEncryptionKeyDTO(EncryptionKeyDTO encryptionKeyDTO) {
        this.encryptionKeyDTO = encryptionKeyDTO;
    }

}
