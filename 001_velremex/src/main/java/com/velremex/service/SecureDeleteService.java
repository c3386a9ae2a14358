/*
 * Contract for deleting a vault record; SQLSecureService flags it deleted and saves it again.
 */
package com.velremex.service;

import com.velremex.schema.SecureVaultDTO;

public interface SecureDeleteService {

    void delete(SecureVaultDTO secureVaultDTO);
}
