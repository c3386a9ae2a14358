/*
 * Spring Data repository for vault entries where every finder skips rows flagged deleted; lookups
 * go by guid, by a list of guids, or by hash narrowed by data type and field name.
 */
package com.velremex.schema;

import com.velremex.model.DataType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SecureVaultRepository extends JpaRepository<SecureVaultDTO, Integer> {
    SecureVaultDTO findByHashAndDeletedFalse(String hash);
    SecureVaultDTO findByGuidAndDeletedFalse(String guid);
    List<SecureVaultDTO> findByGuidInAndDeletedFalse(List<String> guid);
    SecureVaultDTO findByHashAndDataTypeAndDeletedFalse(String hash, DataType dataType);
    SecureVaultDTO findByHashAndDataTypeAndFieldNameAndDeletedFalse(String hash, DataType dataType, String fieldName);
}
