/*
 * Returns the encryption key record for a name, creating and saving a new one when none exists,
 * and caches the result under that name.
 */
package com.velremex.service;

import com.velremex.log.Log;
import com.velremex.schema.EncryptionKeyDTO;
import com.velremex.schema.EncryptionKeyRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CachePut;
import org.springframework.util.ObjectUtils;

public class EncryptionKeyService {

    private static final Log log = Log.getLogger(EncryptionKeyService.class);

    @Autowired
    EncryptionKeyRepository encryptionKeyRepository;

    @CachePut(value = "encryptionKey", key = "#name", condition = "#name!=null")
    public EncryptionKeyDTO findByName(String name) {
        EncryptionKeyDTO encryptionKeyDTO = encryptionKeyRepository.findByName(name);
        if (ObjectUtils.isEmpty(encryptionKeyDTO)) {
            encryptionKeyDTO = new EncryptionKeyDTO(name);
            encryptionKeyRepository.save(encryptionKeyDTO);
        }
        return encryptionKeyDTO;
    }
}
