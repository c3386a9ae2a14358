/*
 * Contract for inferring a map from field name to TangleType from one object's fields.
 */
package com.velremex.parser;

import com.velremex.model.TangleType;

import java.util.Map;

public interface TypeParser {

    String TANGLED_DATATYPE_KEY = "__datatypes";

    Map<String, TangleType> discoverTypes(Map<String,Object> objectMap);

}
