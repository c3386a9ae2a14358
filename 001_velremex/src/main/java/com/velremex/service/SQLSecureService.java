package com.velremex.service;

import com.velremex.log.Log;
import com.velremex.model.DataType;
import com.velremex.model.SecurityType;
import com.velremex.model.TitaniamResponse;
import com.velremex.model.ViewType;
import com.velremex.schema.EncryptionKeyDTO;
import com.velremex.schema.SecureVaultClobDTO;
import com.velremex.schema.SecureVaultClobRepository;
import com.velremex.schema.SecureVaultDTO;
import com.velremex.schema.SecureVaultRepository;
import com.velremex.schema.SecureVaultTextDTO;
import com.velremex.schema.SecureVaultTextRepository;
import com.velremex.util.MapperUtils;
import com.velremex.util.RestUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementations of methods defined in the sub interfaces of Secure Service.
 */

public class SQLSecureService implements SecureStoreService, SecureRetrieveService, SecureDeleteService {

    private static final Log log = Log.getLogger(SQLSecureService.class);

    @Autowired
    SecureVaultRepository secureVaultRepository;

    @Autowired
    SecureVaultClobRepository secureVaultClobRepository;

    @Autowired
    SecureVaultTextRepository secureVaultTextRepository;

    @Autowired
    private CryptoService cryptoService;

    @Autowired
    private EncryptionKeyService encryptionKeyService;

    @Autowired
    private FileService fileService;

    /**
     * This method returns the value of the secure field matching guid in the requested view.
     *
     * @param guid      secure data reference
     * @param value     not used
     * @param fieldName name to identify the column data
     * @param viewType  type to indicate which view should be returned
     * @param dataType  type to indicate the data type
     * @return clear, masked or encrypted value of secure field with its metadata,
     *         or an empty response when no record matches
     */
    @Override
    public TitaniamResponse retrieve(String guid, String value, String fieldName, String viewType, String dataType) {
        // Soft-deleted records are skipped, so a deleted guid gets the same empty response as an
        // unknown one.
        SecureVaultDTO secureVaultDTO = secureVaultRepository.findByGuidAndDeletedFalse(guid);
        Object decrypted = null;
        if(secureVaultDTO!= null) {
            String encryptedText = secureVaultDTO.getEncryptedValue() ;
            // decrypted with the key that was active when the row was written
            String keyName = secureVaultDTO.getEncryptionKeyDTO() != null ? secureVaultDTO.getEncryptionKeyDTO().getName() : null;
            // An empty inline value means the ciphertext is stored elsewhere: in the clob table
            // for BASE64 records and in the text table otherwise.
            if(MapperUtils.isNullOrEmpty(encryptedText) ){
                if(secureVaultDTO.getDataType() == DataType.BASE64) {
                    SecureVaultClobDTO secureVaultClobDTO = secureVaultClobRepository.findByGuid(guid);
                    // viewType must not be null. Any value other than clear or masked returns the
                    // stored ciphertext.
                    if(viewType.equals(ViewType.CLEAR.type())) {
                       decrypted = cryptoService.aesDecrypt(secureVaultClobDTO.getEncryptedClob(), keyName);
                    }else if(viewType.equals(ViewType.MASKED.type())) {
                      // Masked output is always eight x characters, whatever the real length.
                      decrypted = "x".repeat(RestUtils.FIXED_MASKED_LENGTH);
                    }else {
                       decrypted = secureVaultClobDTO.getEncryptedClob();
                    }
                } else {
                    SecureVaultTextDTO secureVaultTextDTO = secureVaultTextRepository.findByGuid(guid);
                    // Only this branch refills encryptedText. The BASE64 branch leaves it empty,
                    // so the block below is skipped and the clob result stands.
                    encryptedText = secureVaultTextDTO.getEncryptedText();
                }
            }
            if(!MapperUtils.isNullOrEmpty(encryptedText)) {
                // Same view rules as the clob path, but decrypted as a string.
                if (viewType.equals(ViewType.CLEAR.type())) {
                    decrypted = cryptoService.aesDecryptStr(encryptedText, keyName);
                } else if (viewType.equals(ViewType.MASKED.type())) {
                    decrypted = "x".repeat(RestUtils.FIXED_MASKED_LENGTH);
                } else {
                    decrypted = encryptedText;
                }
            }
            Map<String, Object> responseMap = new HashMap<>();
            // The value is keyed by the record's data type rather than a fixed name. The other
            // keys are constant.
            responseMap.put(secureVaultDTO.getDataType().secureField(), decrypted);
            responseMap.put("guid", guid);
            responseMap.put("created_date", secureVaultDTO.getCreatedAt());
            responseMap.put("created_by", secureVaultDTO.getCreatedBy());
            responseMap.put("hash", secureVaultDTO.getHash());
            responseMap.put("field_name", secureVaultDTO.getFieldName());
            return new TitaniamResponse(List.of(responseMap));
        }
        return new TitaniamResponse(Collections.EMPTY_LIST);
    }

    @Override
    public TitaniamResponse retrieve(String hash, String fieldName, DataType dataType) {
        return null;
    }

    /**
     * store secure data into vault
     * @param value       secure data
     * @param guid        secure data reference
     * @param hash        secure data hash
     * @param fieldName   name to identify the column data
     * @param dataType    data type
     * @param securityType   security type
     * @param createdBy   user requested
     * @return  TitaniamResponse object
     */
    @Override
    public TitaniamResponse store(String value, String guid, String hash, String fieldName, DataType dataType, SecurityType securityType, String createdBy) {
        String aesEncrypted = cryptoService.aesEncrypt(value);
        // Short ciphertext is kept inline; longer text goes to the separate text table
        if(aesEncrypted != null && aesEncrypted.length() <= RestUtils.VARCHAR_FIXED_LENGTH) {
            SecureVaultDTO secureVaultDTOReq =
                    new SecureVaultDTO(guid, hash, fieldName, aesEncrypted, dataType,securityType, createdBy);
            secureStoreAES(secureVaultDTOReq);
        }else {
            // Leaving the inline value empty is what makes retrieve look in the text table for
            // this guid.
            SecureVaultDTO secureVaultDTOReq =
                    new SecureVaultDTO(guid, hash, fieldName, dataType, securityType, createdBy);
            secureStoreAES(secureVaultDTOReq);
            // The text row is tied to the vault row only through the shared guid.
            saveSecureVaultTextDTO(aesEncrypted, guid);
        }
        return new TitaniamResponse(Collections.singletonMap("guid", guid));
    }

    /**
     * store file into vault
     * @param decodedValue    file content in bytes
     * @param guid            secure data reference
     * @param hash            secure data hash
     * @param fieldName       name to identify the column data
     * @param dataType        data type
     * @param securityType    security type
     * @param createdBy       user requested
     * @return                TitaniamResponse object
     */
    @Override
    public TitaniamResponse store(byte[] decodedValue, String guid, String hash, String fieldName, DataType dataType, SecurityType securityType,
                                  String createdBy){
        // No inline value is set, and the bytes go encrypted to the clob table. retrieve reads
        // that table only for BASE64 records.
        SecureVaultDTO secureVaultDTOReq = new SecureVaultDTO(guid, hash, fieldName,
                dataType, securityType, createdBy);
        secureStoreAES(secureVaultDTOReq);
        saveSecureVaultClobDTO(decodedValue, guid);
        return new TitaniamResponse(Collections.singletonMap("guid", guid));
    }

    @Override
    public void delete(SecureVaultDTO secureVaultDTO) {
        // This is a soft delete: the row stays, but findByGuidAndDeletedFalse no longer returns
        // it.
        secureVaultDTO.setDeleted(true);
        // Saving goes through secureStoreAES, so the record's key reference is replaced by the
        // active key if one is set.
        secureStoreAES(secureVaultDTO);
    }

    /**
     * Every vault save passes here, so each write records the key that was active at that moment.
     */
    private SecureVaultDTO secureStoreAES(SecureVaultDTO secureVaultDTO){
        setEncryptionKey(secureVaultDTO);
        log.trace("Saving the request to Secure Vault {} ", secureVaultDTO);
        return secureVaultRepository.save(secureVaultDTO);
    }

    private void setEncryptionKey(SecureVaultDTO secureVaultDTO) {
        String keyName = cryptoService.getActiveIndexName();
        // With no active key name, the DTO keeps whatever key reference it already had.
        if(keyName != null) {
            EncryptionKeyDTO encryptionKeyDTO = encryptionKeyService.findByName(keyName);
            log.trace("EncryptionKey {}", encryptionKeyDTO);
            secureVaultDTO.setEncryptionKeyDTO(encryptionKeyDTO);
        }
    }

    private void saveSecureVaultClobDTO(byte[] input, String guid){
        // These bytes are decrypted with aesDecrypt when retrieve asks for the clear view.
        byte[] aesEncryptedBytes = cryptoService.aesEncryptBytes(input);
        SecureVaultClobDTO secureVaultClobDTO = new SecureVaultClobDTO(guid, aesEncryptedBytes);
        log.trace("Saving the request to Secure Vault Clob {} ", secureVaultClobDTO);
        secureVaultClobRepository.save(secureVaultClobDTO);
    }

    private void saveSecureVaultTextDTO(String aesEncrypted, String guid){
        SecureVaultTextDTO secureVaultTextDTO = new SecureVaultTextDTO(guid, aesEncrypted);
        log.trace("Saving the request to Secure Vault Text {} ", secureVaultTextDTO);
        secureVaultTextRepository.save(secureVaultTextDTO);
    }


}
