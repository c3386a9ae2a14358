/*
 * JPA entity for one row of sdss_text_vault: encrypted content held as a String in a large-object
 * column, keyed by a string guid that the caller assigns, since no generator is declared. Both
 * columns are non-null, so guid and encryptedText must be set before the row is persisted; JPA
 * needs the empty constructor.
 */
package com.velremex.schema;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

@Entity
@Table(name = "sdss_text_vault")
public class SecureVaultTextDTO implements Serializable {

    @Id
    @Column(name = "guid", nullable = false)
    private String guid;

    @Lob
    @Column(name = "encrypted_text", nullable = false)
    private String encryptedText;

    public SecureVaultTextDTO() {
    }

    public SecureVaultTextDTO(String guid, String encryptedText) {
        this.guid = guid;
        this.encryptedText = encryptedText;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getEncryptedText() {
        return encryptedText;
    }

    public void setEncryptedText(String encryptedText) {
        this.encryptedText = encryptedText;
    }

}
