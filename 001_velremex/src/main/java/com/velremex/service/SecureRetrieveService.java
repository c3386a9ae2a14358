/*
 * Contract for reading secure vault data, either by guid in a requested view, or by hash, field
 * name and data type.
 */
package com.velremex.service;

import com.velremex.model.DataType;
import com.velremex.model.TitaniamResponse;

public interface SecureRetrieveService {

    TitaniamResponse retrieve(String guid, String value, String fieldName, String viewType, String dataType);

    TitaniamResponse retrieve(String hash, String fieldName, DataType dataType);

}
