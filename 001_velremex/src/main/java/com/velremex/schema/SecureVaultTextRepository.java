/*
 * Spring Data repository for encrypted text vault rows, fetched by guid.
 */
package com.velremex.schema;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SecureVaultTextRepository  extends JpaRepository<SecureVaultTextDTO, Integer> {
    SecureVaultTextDTO findByGuid(String guid);
}
