/*
 * Spring Data repository for EncryptionKeyDTO rows, with a lookup by name.
 */
package com.velremex.schema;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EncryptionKeyRepository extends JpaRepository<EncryptionKeyDTO, Integer> {

    EncryptionKeyDTO findByName(String name);
}
