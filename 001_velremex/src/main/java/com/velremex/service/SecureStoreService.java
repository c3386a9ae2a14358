/*
 * Write contract used for both the SQL and Elasticsearch beans: one overload stores text values,
 * the other stores decoded base64 bytes.
 */
package com.velremex.service;

import com.velremex.model.DataType;
import com.velremex.model.SecurityType;
import com.velremex.model.TitaniamResponse;

public interface SecureStoreService {
    TitaniamResponse store(String value, String guid, String hash, String fieldName, DataType dataType, SecurityType securityType, String createdBy);
    TitaniamResponse store(byte[] decodedValue, String guid, String hash, String fieldName, DataType dataType, SecurityType securityType, String createdBy);
}
