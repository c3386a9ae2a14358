package com.velremex.schema;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Each row in sdss_encryption_key names one key. Schema and vault rows point to it by id, so a
 * row is read back with the key it was written under.
 */
@Entity
@Table(name = "sdss_encryption_key")
public class EncryptionKeyDTO implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Integer id;

    @Column(name = "name", nullable = false)
    private String name;

    /**
     * No-arg constructor required by JPA.
     */
    public EncryptionKeyDTO() {
    }

    public EncryptionKeyDTO(String name) {
        this.name = name;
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

}
