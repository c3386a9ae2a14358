/*
 * A caller builds a row from the license text and the creator name, and Hibernate assigns id and
 * both timestamps when the row is written. The two-argument constructor sets only license and
 * createdBy; everything else stays null until the row is persisted.
 */
package com.velremex.schema;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * Each row in sdss_license holds one decrypted license and the client that stored it. The row with
 * the latest updated_at is the one that gets loaded.
 */
@Entity
@Table(name = "sdss_license")
public class LicenseDTO implements Serializable {

    /**
     * Null until the row is inserted; the database identity column supplies it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Integer id;

    @Lob
    @Column(name = "license", nullable = false)
    private String license;

    @Column(name = "created_by", nullable = false)
    private String createdBy;

    /**
     * Filled by Hibernate on insert; updatable=false keeps later saves from changing it.
     */
    @CreationTimestamp
    @Column(name = "created_at", nullable = false, updatable = false)
    private LocalDateTime createdAt;

    /**
     * Refreshed by Hibernate on every update, so each save of an existing row moves it forward.
     */
    @UpdateTimestamp
    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    /**
     * No-arg constructor required by JPA.
     */
    public LicenseDTO() {
    }

    public LicenseDTO(String license, String createdBy) {
        this.license = license;
        this.createdBy = createdBy;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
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

}
