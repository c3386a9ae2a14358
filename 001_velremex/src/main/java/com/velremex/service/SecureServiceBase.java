/*
 * Stores, looks up, searches and deletes values in a vault kept in both a SQL store and an
 * Elasticsearch store, through qualified service beans. A store checks the value, then hashes it
 * with HMAC-SHA256. It asks ES for a record with the same hash, field name and data type, and
 * reuses that guid if one exists; otherwise it writes to SQL first and then to ES. A lookup by
 * guid reads SQL, while a lookup by value reads ES and takes the base64 payload from SQL. Bulk
 * methods turn each item's AppArgumentException or AppStateException into an error response, so
 * the batch keeps going.
 */
package com.velremex.service;

import com.google.common.net.InetAddresses;
import com.velremex.exception.SubsystemFailedException;
import com.velremex.log.Log;
import com.velremex.model.DataType;
import com.velremex.model.SecureDeleteRequest;
import com.velremex.model.SecureInput;
import com.velremex.model.SecurityType;
import com.velremex.model.TangleType;
import com.velremex.model.TitaniamResponse;
import com.velremex.model.ViewType;
import com.velremex.schema.SecureVaultDTO;
import com.velremex.schema.SecureVaultRepository;
import com.velremex.util.AppArgumentException;
import com.velremex.util.AppStateException;
import com.velremex.util.ErrorCode;
import com.velremex.util.MapperUtils;
import com.velremex.util.RestUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.ObjectUtils;
import org.springframework.web.multipart.MultipartFile;

public class SecureServiceBase {
    private static final Log log = Log.getLogger(SecureServiceBase.class);

    public static final String GUIDS = "guids";

    @Autowired
    @Qualifier("sqlStoreService")
    private SecureStoreService sqlService;

    @Autowired
    @Qualifier("esStoreService")
    private SecureStoreService esService;

    @Autowired
    @Qualifier("esRetrieveService")
    private SecureRetrieveService esRetrieveService;

    @Autowired
    @Qualifier("sqlRetrieveService")
    private SecureRetrieveService sqlRetrieveService;

    @Autowired
    @Qualifier("esQueryService")
    private SecureQueryService esQueryService;

    @Autowired
    @Qualifier("sqlDeleteService")
    private SecureDeleteService sqlDeleteService;

    @Autowired
    @Qualifier("esDeleteService")
    private SecureDeleteService esDeleteService;

    @Autowired
    private CryptoService cryptoService;

    @Autowired
    SecureVaultRepository secureVaultRepository;

    /**
     * Bound as a boolean. When true, triggerStoreService adds "es" and "db" durations in
     * milliseconds to each store response.
     */
    @Value("${sdss.store.elapsed.millis}")
    public boolean isElapsed;

    /**
     * Returns one response per input, in input order. Other exception types are not caught, so
     * they stop the whole batch and no list is returned.
     */
    public List<TitaniamResponse> bulkStore(List<SecureInput> secureInputs) {
        List<TitaniamResponse> responses = new ArrayList<>(secureInputs.size());
        for (SecureInput secureInput : secureInputs) {
            try {
                responses.add(store(secureInput));
            } catch (AppArgumentException aae) {
                String errorCode = getErrorCode(aae);
                TitaniamResponse response = new TitaniamResponse(errorCode, aae.getMessage(), secureInput, null);
                responses.add(response);
            } catch (AppStateException ase) {
                String errorCode = getErrorCode(ase);
                TitaniamResponse response = new TitaniamResponse(errorCode, ase.getMessage(), secureInput, null);
                responses.add(response);
            }
        }

        return responses;
    }

    /**
     * Rejects a null or empty value before the typed checks run. The record is always attributed
     * to "system".
     */
    public TitaniamResponse store(SecureInput secureInput) {
        String dataType = secureInput.getDataType();
        String fieldName = secureInput.getFieldName();
        String securityType = secureInput.getSecurityType();
        String value = secureInput.getValue();
        List<String> fields = secureInput.getFields();
        if (MapperUtils.isNullOrEmpty(value)) {
            throw new AppArgumentException(ErrorCode.NULL_VALUE, "value param must not be blank");
        }

        return store(value, fieldName, dataType, securityType, "system", fields);
    }

    /**
     * Hashes and stores the raw file bytes, with none of the length or format checks that the text
     * path runs. Because the value is null and the fields list is empty, the response holds no
     * tangled fields.
     */
    public TitaniamResponse storeFile(SecureInput secureInput, MultipartFile file) throws Exception {
        String dataType = secureInput.getDataType();
        String fieldName = secureInput.getFieldName();
        String securityType = secureInput.getSecurityType();

        // Only the request's type is lowercased before it is compared with the BASE64 type string.
        if (!dataType.toLowerCase().equals(DataType.BASE64.type())) {
            throw new AppArgumentException(ErrorCode.INVALID_VALUE, "Datatype should be base64 for multipart data");
        }

        if (file.isEmpty()) {
            throw new AppArgumentException(ErrorCode.NULL_VALUE, "Input file is empty");
        }

        byte[] fileBytes = file.getBytes();

        return store(fileBytes, fieldName, dataType, securityType, "system", Collections.EMPTY_LIST);
    }

    /**
     * The response result is cast to a list of maps. An empty list becomes a NOT_FOUND response
     * that carries the original input.
     */
    public List<TitaniamResponse> bulkRetrieve(List<SecureInput> secureInputs) {
        List<TitaniamResponse> responses = new ArrayList<>(secureInputs.size());
        for (SecureInput secureInput : secureInputs) {
            try {
                TitaniamResponse response = retrieve(secureInput);
                List<Map<String, Object>> result = (List<Map<String, Object>>) response.getResult();
                if (result.isEmpty()) {
                    response = new TitaniamResponse(ErrorCode.NOT_FOUND.name(), "No records found", secureInput, null);
                }
                responses.add(response);
            } catch (AppArgumentException aae) {
                String errorCode = getErrorCode(aae);
                TitaniamResponse response = new TitaniamResponse(errorCode, aae.getMessage(), secureInput, null);
                responses.add(response);
            } catch (AppStateException ase) {
                String errorCode = getErrorCode(ase);
                TitaniamResponse response = new TitaniamResponse(errorCode, ase.getMessage(), secureInput, null);
                responses.add(response);
            }
        }

        return responses;
    }

    /**
     * Exactly one of guid or value must be given. For example, both empty gives NULL_VALUE, and
     * both set gives INVALID_VALUE.
     */
    public TitaniamResponse retrieve(SecureInput secureInput) {
        String guid = secureInput.getGuid();
        String viewType = secureInput.getViewType();
        String value = secureInput.getValue();
        String fieldName = secureInput.getFieldName();
        String dataType = secureInput.getDataType();

        if (MapperUtils.isNullOrEmpty(guid) && MapperUtils.isNullOrEmpty(value)) {
            throw new AppArgumentException(ErrorCode.NULL_VALUE, "guid or value param must not be blank");
        }

        if (!MapperUtils.isNullOrEmpty(guid) && !MapperUtils.isNullOrEmpty(value)) {
            throw new AppArgumentException(ErrorCode.INVALID_VALUE, "Provide either guid or value in the request");
        }

        return retrieve(guid, value, fieldName, viewType, dataType);
    }

    /**
     * Runs the checks in this order: tiny-keyword length, then value format and the data types
     * that the fields require, then hashing. For BASE64 the digest is taken over the decoded
     * bytes. Base64 text and a file with the same bytes therefore hash alike, and the second store
     * finds the first record.
     */
    public TitaniamResponse store(String value, String fieldName, String dataTypeAsStr,
                                  String securityTypeAsStr, String createdBy, List<String> fields) {

        DataType dataType = DataType.findByType(dataTypeAsStr);

        // The limit comes from RestUtils.TINY_KEYWORD_MAX_LENGTH. This check runs before the
        // security type is resolved.
        if(dataType.equals(DataType.TINY_KEYWORD) && value.length() > RestUtils.TINY_KEYWORD_MAX_LENGTH){
            throw new AppArgumentException(ErrorCode.INVALID_LENGTH,
                    "Length exceeded maximum allowed for datatype : "+ dataTypeAsStr + " is 32");
        }

        validateInput(value, fieldName, fields, dataType);

        SecurityType securityType = SecurityType.findByType(securityTypeAsStr);

        String hash;
        // Stays an empty array for non-base64 types. triggerStoreService reads it only on its
        // BASE64 branch.
        byte[] decodedValue = new byte[0];
        if (dataType == DataType.BASE64) {
            decodedValue = MapperUtils.base64Decode(value);
            hash = cryptoService.hMacSha256Digest(decodedValue);
        } else {
            hash = cryptoService.hMacSha256Digest(value);
        }

        return triggerStoreService(value, decodedValue, hash, fieldName, dataType, securityType, createdBy, fields);
    }

    /**
     * Skips validateInput and the length check. The value passed on is null, so no tangle can be
     * computed from it.
     */
    public TitaniamResponse store(byte[] base64Bytes, String fieldName, String dataTypeAsStr,
                                  String securityTypeAsStr, String createdBy, List<String> fields) {

        DataType dataType = DataType.findByType(dataTypeAsStr);
        SecurityType securityType = SecurityType.findByType(securityTypeAsStr);
        String hash = cryptoService.hMacSha256Digest(base64Bytes);

        return triggerStoreService(null, base64Bytes, hash, fieldName, dataType, securityType, createdBy, fields);
    }

    /**
     * An empty guid means a lookup by value through ES. Any non-empty guid goes straight to SQL.
     */
    public TitaniamResponse retrieve(String guid, String value, String fieldName, String viewTypeAsStr, String dataTypeAsStr) {
        ViewType viewType = ViewType.findByType(viewTypeAsStr);

        if (MapperUtils.isNullOrEmpty(guid)) {
            TitaniamResponse titaniamResponse = esRetrieveService.retrieve(guid, value, fieldName, viewType.type(), dataTypeAsStr);
            List<Map<String, Object>> esResultList = (List<Map<String, Object>>) titaniamResponse.getResult();
            // Returns the ES response as is when nothing matched, so callers see an empty list.
            if (esResultList.isEmpty()) {
                return titaniamResponse;
            }
            Map<String, Object> esResultMap = esResultList.get(0);
            // Copies the map so that replacing secure_base64 does not change the ES result map.
            Map<String, Object> finalResponse = new HashMap<>(esResultMap);
            if (esResultMap.containsKey("secure_base64")) {
                // The SQL retrieve gets the same arguments, including the empty guid. Its result
                // is cast to a single map, not a list.
                TitaniamResponse sqlTitaniamResponse = sqlRetrieveService.retrieve(guid, value, fieldName, viewType.type(), dataTypeAsStr);
                Map<String, Object> sqlResult = (Map<String, Object>) sqlTitaniamResponse.getResult();
                finalResponse.put("secure_base64", sqlResult.get("secure_base64"));
            }
            // Only the first ES match is returned, even when ES finds several.
            return new TitaniamResponse(List.of(finalResponse));
        } else {
            return sqlRetrieveService.retrieve(guid, value, fieldName, viewType.type(), dataTypeAsStr);
        }
    }

    /**
     * Deduplicates on hash, field name and data type; the security type plays no part in the
     * lookup. The new guid is thrown away when a matching record already exists. A failure in the
     * SQL write propagates, and ES is not written. When the ES write throws
     * SubsystemFailedException, the SQL row is removed and an ERROR response is returned instead.
     */
    public TitaniamResponse triggerStoreService(String value, byte[] decodedValue, String hash, String fieldName,
                                                DataType dataType, SecurityType securityType, String createdBy, List<String> fields) {
        String guid = "tn:" + UUID.randomUUID().toString();
        TitaniamResponse retrieveESResponse = esRetrieveService.retrieve(hash, fieldName, dataType);
        List<Map<String, Object>> esRetrieveResult = (List<Map<String, Object>>) retrieveESResponse.getResult();
        // Both stay zero on the BASE64 path and when a record already exists, because only the
        // text path times its writes.
        Duration dbMillis = Duration.ZERO;
        Duration esMillis = Duration.ZERO;
        if (ObjectUtils.isEmpty(esRetrieveResult)) {
            if (dataType == DataType.BASE64) {
                sqlService.store(decodedValue, guid, hash, fieldName, dataType, securityType, createdBy);
                try {
                    esService.store(decodedValue, guid, hash, fieldName, dataType, securityType, createdBy);
                } catch (SubsystemFailedException e) {
                    return deleteInSQL(hash, fieldName, dataType, e);
                }
            } else {
                Instant start = Instant.now();
                sqlService.store(value, guid, hash, fieldName, dataType, securityType, createdBy);
                Instant end = Instant.now();
                dbMillis = Duration.between(start, end);
                try {
                    start = Instant.now();
                    esService.store(value, guid, hash, fieldName, dataType, securityType, createdBy);
                    end = Instant.now();
                    esMillis = Duration.between(start, end);
                } catch (SubsystemFailedException e) {
                    return deleteInSQL(hash, fieldName, dataType, e);
                }
            }
        } else {
            log.trace("The request already exists in the Secure Vault");
            // Returns the stored guid of the first ES match. Fields are still tangled below for
            // the existing record.
            guid = (String) esRetrieveResult.get(0).get("guid");
        }

        HashMap<String, Object> response = new HashMap<>();
        response.put("guid", guid);

        if (isElapsed) {
            response.put("es", esMillis.toMillis());
            response.put("db", dbMillis.toMillis());
        }
        // Runs after the writes, so an unsupported field raises UNSUPPORTED_OPERATION even though
        // the record has already been stored.
        processFields(value, dataType, fields, response);
        return new TitaniamResponse(response);
    }

    /**
     * Finds the row by hash, data type and field name, since that is what the failed store just
     * inserted. The exception is turned into an ERROR response and not rethrown, so bulk callers
     * record it like any other result.
     */
    private TitaniamResponse deleteInSQL(String hash, String fieldName, DataType dataType, Exception e) {

        SecureVaultDTO secureVaultDTO = findSecureVaultDTOBy(hash, fieldName, dataType);
        if (!ObjectUtils.isEmpty(secureVaultDTO))
            sqlDeleteService.delete(secureVaultDTO);

        return new TitaniamResponse("ERROR", e.getMessage());
    }

    private SecureVaultDTO findSecureVaultDTOBy(String hash, String fieldName, DataType dataType) {
        return secureVaultRepository.findByHashAndDataTypeAndFieldNameAndDeletedFalse(hash, dataType, fieldName);
    }

    /**
     * Falls back to "FAILED" when the exception carries no ErrorCode, so every bulk response has a
     * status string.
     */
    private String getErrorCode(AppArgumentException aae) {
        String errorCode;
        if (aae.getErrorCode() == null) {
            log.warn("Missing Error code for AppArgumentException : {} ", aae);
            errorCode = "FAILED";
        } else {
            errorCode = aae.getErrorCode().name();
        }
        return errorCode;
    }

    /**
     * Same fallback as the AppArgumentException overload. It also serves the
     * SubsystemFailedException caught in delete.
     */
    private String getErrorCode(AppStateException ase) {
        String errorCode;
        if (ase.getErrorCode() == null) {
            log.warn("Missing Error code for {} : {} ", ase.getClass().getSimpleName(), ase);
            errorCode = "FAILED";
        } else {
            errorCode = ase.getErrorCode().name();
        }
        return errorCode;
    }

    /**
     * Skipped when fields is null or the type is BASE64. Each entry is parsed as a TangleType, and
     * its result is stored in the response under the entry's own text, so a repeated entry
     * overwrites itself. NUMBER relies on validateInput having checked that the value is an int.
     * STRICT_DATE_NO_MILLIS turns the date into an integer through RestUtils before tangling.
     */
    private void processFields(String value, DataType dataType, List<String> fields, HashMap<String, Object> response) {
        if (fields != null && dataType != DataType.BASE64) {
            for (String field : fields) {
                TangleType tangleType = TangleType.findByType(field);
                // An unknown name gives null here. That is reported as "Invalid type", while a
                // known but unhandled type reaches the default branch.
                if (tangleType == null) {
                    throw new AppArgumentException(ErrorCode.UNSUPPORTED_OPERATION,
                            String.format("Invalid type [%s] provided in fields. Please provide the supported types", field));
                }
                switch (tangleType) {
                    case KEYWORD_STRONG:
                        response.put(field, cryptoService.strongTangle(value));
                        continue;
                    case KEYWORD_STRONG_AES:
                        response.put(field, cryptoService.strongAESTangle(value));
                        continue;
                    case KEYWORD_STRONG_HMAC:
                        response.put(field, cryptoService.strongHMacTangle(value));
                        continue;
                    case NUMBER:
                        response.put(field, cryptoService.tangleInteger(Integer.parseInt(value)));
                        continue;
                    case STRICT_DATE:
                        response.put(field, cryptoService.tangleDate(value));
                        continue;
                    case STRICT_DATE_NO_MILLIS:
                        Integer intVal = RestUtils.convertStrToDate(value);
                        response.put(field, cryptoService.tangleInteger(intVal));
                        continue;
                    case IP:
                        response.put(field, cryptoService.tangleIP(value));
                        continue;
                    default:
                        throw new AppArgumentException(ErrorCode.UNSUPPORTED_OPERATION,
                                String.format("Unsupported type [%s] provided in fields. Please provide the supported types", field));
                }
            }
        }
    }

    /**
     * Both search overloads hand the request to the ES query service without any checks of their
     * own.
     */
    public TitaniamResponse search(SecureInput secureInput) {
        return esQueryService.search(secureInput);
    }

    public TitaniamResponse search(String value, String fieldName, String dataType, String searchType, String viewType, String systemUser,
                                   String greaterThan, String lesserThan, String greaterThanEqualTo, String lesserThanEqualTo, int from, int size) {
        return esQueryService.search(value, fieldName, dataType, searchType, viewType, systemUser, greaterThan, lesserThan, greaterThanEqualTo, lesserThanEqualTo, from, size);
    }

    /**
     * A null or empty guid list fails the whole request with NULL_VALUE. Otherwise each guid gets
     * its own SUCCESS or error response. Exceptions other than the two caught types stop the loop.
     */
    public List<TitaniamResponse> delete(SecureDeleteRequest secureDeleteRequest) {
        List<String> guidList = secureDeleteRequest.getGuids();
        if (ObjectUtils.isEmpty(guidList)) {
            throw new AppArgumentException(ErrorCode.NULL_VALUE, "guids must not be blank");
        }
        List<TitaniamResponse> responses = new ArrayList<>(guidList.size());
        for (String guid : guidList) {
            Map<String, Object> input = new HashMap<>();
            input.put("guid", guid);
            try {
                delete(guid);
                TitaniamResponse response = new TitaniamResponse("SUCCESS", "Deleted successfully", input, null);
                responses.add(response);
            } catch (AppArgumentException aae) {
                String errorCode = getErrorCode(aae);
                TitaniamResponse response = new TitaniamResponse(errorCode, aae.getMessage(), input, null);
                responses.add(response);
            } catch (SubsystemFailedException sfe) {
                String errorCode = getErrorCode(sfe);
                TitaniamResponse response = new TitaniamResponse(errorCode, sfe.getMessage(), input, null);
                responses.add(response);
            }
        }

        return responses;
    }

    /**
     * Checks the value's format for DATE_NO_MILLIS, INTEGER and IP. The tangle fields are tied to
     * types in one direction only: STRICT_DATE_NO_MILLIS needs DATE_NO_MILLIS, STRICT_DATE needs
     * DATE, NUMBER needs INTEGER, and IP needs IP. A type alone never requires a field.
     */
    private void validateInput(String value, String fieldName, List<String> fields, DataType dataType) {
        if (dataType.equals(DataType.DATE_NO_MILLIS)) {
            try {
                ((DateFormat) RestUtils.DATE_FORMAT.clone()).parse(value);
            } catch (ParseException pe) {
                throw new AppArgumentException(ErrorCode.INVALID_VALUE,
                        String.format("Expected yyyy-MM-dd HH:mm:ss. Found %s ", value));
            }
        }
        if (fields != null && fields.contains(TangleType.STRICT_DATE_NO_MILLIS.type()) && !dataType.equals(DataType.DATE_NO_MILLIS)) {
            throw new AppArgumentException(ErrorCode.INVALID_TYPE,
                    String.format("tangled_date_seconds in fields is supported only for data_type date_no_millis. Provided data_type is %s ", dataType.type()));
        }
        if (fields != null && fields.contains(TangleType.STRICT_DATE.type()) && !dataType.equals(DataType.DATE)) {
            throw new AppArgumentException(ErrorCode.INVALID_TYPE,
                    String.format("fields tangled_date supported only for data_type date. Provided data_type : %s ", dataType.type()));
        }
        if (dataType.equals(DataType.INTEGER)) {
            try {
                // Integer.parseInt rejects "12a" and also values outside the int range, such as
                // "3000000000".
                Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
                throw new AppArgumentException(ErrorCode.INVALID_VALUE,
                        String.format("Provide valid integer for %s : %s ", fieldName, value));
            }
        }
        if (fields != null && fields.contains(TangleType.NUMBER.type()) && !dataType.equals(DataType.INTEGER)) {
            throw new AppArgumentException(ErrorCode.INVALID_TYPE,
                    String.format("fields tangled_integer supported only for data_type integer. Provided data_type : %s ", dataType.type()));
        }
        if (dataType.equals(DataType.IP)) {
            try {
                InetAddresses.forString(value);
            } catch (IllegalArgumentException e) {
                throw new AppArgumentException(ErrorCode.INVALID_VALUE,
                        String.format("Provide valid ip for %s : %s ", fieldName, value));
            }
        }
        if (fields != null && fields.contains(TangleType.IP.type()) && !dataType.equals(DataType.IP)) {
            throw new AppArgumentException(ErrorCode.INVALID_TYPE,
                    String.format("fields tangled_ip supported only for data_type ip. Provided data_type : %s ", dataType.type()));
        }
    }


    /**
     * Looks up only records that are not deleted, so deleting a guid twice gives NOT_FOUND the
     * second time. ES is deleted before SQL, so if the ES delete throws, the SQL row is left as it
     * was.
     */
    private void delete(String guid) {
        SecureVaultDTO secureVaultDTO = secureVaultRepository.findByGuidAndDeletedFalse(guid);
        if (ObjectUtils.isEmpty(secureVaultDTO)) {
            log.error("No records exists for Guid {}", guid);
            throw new AppArgumentException(ErrorCode.NOT_FOUND, guid+" not exists in DB");
        } else {
            if (!secureVaultDTO.isDeleted()) {
                esDeleteService.delete(secureVaultDTO);
                sqlDeleteService.delete(secureVaultDTO);
            }
        }
    }
}
