/*
 * Spring Data repository for encrypted CLOB vault rows, keyed and fetched by guid.
 */
package com.velremex.schema;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SecureVaultClobRepository extends JpaRepository<SecureVaultClobDTO, String> {
    SecureVaultClobDTO findByGuid(String guid);
}
