/*
 * Declares a search that takes a SecureInput and an overload taking value, field name, data,
 * search and view types, a user, four range bounds, from and size.
 */
package com.velremex.service;

import com.velremex.model.SecureInput;
import com.velremex.model.TitaniamResponse;

public interface SecureQueryService {

    TitaniamResponse search(SecureInput secureInput);

    TitaniamResponse search(String value, String fieldName, String dataType, String searchType,
                            String viewType, String systemUser, String greaterThan, String lesserThan,
                            String greaterThanEqualTo, String lesserThanEqualTo, int from, int size);

}
