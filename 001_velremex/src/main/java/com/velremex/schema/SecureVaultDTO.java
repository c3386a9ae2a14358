/*
 * Callers choose a constructor by where the ciphertext goes: the seven-argument one keeps it
 * inline in encrypted_value, the six-argument one leaves that column null. Neither sets the key
 * link or created_at; the key is set through its setter and Hibernate stamps created_at on insert.
 * deleted starts false.
 */
package com.velremex.schema;

import com.velremex.model.DataType;
import com.velremex.model.SecurityType;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.CreationTimestamp;

/**
 * Each row in sdss_vault is keyed by guid and describes one stored value. Short ciphertext is kept
 * in encrypted_value; when that column is empty the ciphertext is in sdss_text_vault or
 * sdss_clob_vault under the same guid. data_type and security_type hold the enum ids written by
 * their converters. Rows are soft-deleted through the deleted flag.
 */
@Entity
@Table(name = "sdss_vault")
public class SecureVaultDTO implements Serializable {

    /**
     * Assigned by the caller, not generated, so every row needs a guid before saving; saving an
     * object whose guid already exists targets that row instead of adding one.
     */
    @Id
    @Column(name = "guid", nullable = false)
    private String guid;

    /**
     * Required for every row.
     */
    @Column(name = "hash", nullable = false)
    private String hash;

    /**
     * Optional; may stay null.
     */
    @Column(name = "field_name")
    private String fieldName;

    @Column(name = "encrypted_value")
    private String encryptedValue;

    /**
     * Both type columns are required, which is why both constructors take them.
     */
    @Column(name = "data_type", nullable = false)
    private DataType dataType;

    @Column(name = "security_type", nullable = false)
    private SecurityType securityType;

    @Column(name = "created_by", nullable = false)
    private String createdBy;

    /**
     * Set once by Hibernate on insert; updatable=false keeps it fixed afterwards.
     */
    @CreationTimestamp
    @Column(name = "created_at", nullable = false, updatable = false)
    private LocalDateTime createdAt;

    /**
     * A primitive, so every new object starts as not deleted.
     */
    @Column(name = "deleted", nullable = false)
    private boolean deleted;

    /**
     * Optional join column that neither constructor sets, so it stays null unless
     * setEncryptionKeyDTO is called before saving. As a ManyToOne with the default fetch it loads
     * eagerly.
     */
    @ManyToOne
    @JoinColumn(name = "encryption_key_id")
    private EncryptionKeyDTO encryptionKeyDTO;

    /**
     * No-arg constructor required by JPA.
     */
    public SecureVaultDTO() {
    }

    public SecureVaultDTO(String guid, String hash, String fieldName, String encryptedValue, DataType dataType,
                          SecurityType securityType, String createdBy) {
        // Sets the shared fields through the six-argument constructor first, then adds the inline
        // ciphertext, so both constructors fill the same six columns.
        this(guid, hash, fieldName, dataType, securityType, createdBy);
        this.encryptedValue = encryptedValue;
    }

    /**
     * Leaves encryptedValue null, for values whose ciphertext is stored in another table.
     */
    public SecureVaultDTO(String guid, String hash, String fieldName, DataType dataType,
                          SecurityType securityType, String createdBy) {
        this.guid = guid;
        this.hash = hash;
        this.fieldName = fieldName;
        this.dataType = dataType;
        this.securityType = securityType;
        this.createdBy = createdBy;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getEncryptedValue() {
        return encryptedValue;
    }

    public void setEncryptedValue(String encryptedValue) {
        this.encryptedValue = encryptedValue;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public SecurityType getSecurityType() {
        return securityType;
    }

    public void setSecurityType(SecurityType securityType) {
        this.securityType = securityType;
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

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public EncryptionKeyDTO getEncryptionKeyDTO() {
        return encryptionKeyDTO;
    }

    public void setEncryptionKeyDTO(EncryptionKeyDTO encryptionKeyDTO) {
        this.encryptionKeyDTO = encryptionKeyDTO;
    }

}
