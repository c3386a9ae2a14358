/*
 * JPA entity for one row of sdss_clob_vault: an encrypted binary payload in a large-object column,
 * keyed by a string guid that the caller assigns, since no generator is declared. Both columns are
 * non-null, so guid and encryptedClob must be set before the row is persisted; JPA needs the empty
 * constructor.
 */
package com.velremex.schema;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

@Entity
@Table(name = "sdss_clob_vault")
public class SecureVaultClobDTO implements Serializable {

    @Id
    @Column(name = "guid", nullable = false)
    private String guid;

    @Lob
    @Column(name = "encrypted_clob", nullable = false)
    private byte[] encryptedClob;

    public SecureVaultClobDTO() {
    }

    public SecureVaultClobDTO(String guid, byte[] encryptedClob) {
        this.guid = guid;
        this.encryptedClob = encryptedClob;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public byte[] getEncryptedClob() {
        return encryptedClob;
    }

    public void setEncryptedClob(byte[] encryptedClob) {
        this.encryptedClob = encryptedClob;
    }

}
