/*
 * Callback contract that receives a map, a named field's list, or a named field's scalar and
 * returns a value of the same shape.
 */
package com.velremex.util;

import java.util.List;
import java.util.Map;

public interface ValueTypeHandler {

    Map<String, Object> handleMap(Map<String, Object> aMap);

    List<Object> handleList(String fieldName, List<Object> aList);

    Object handleSimpleValue(String fieldName, Object rawValue);

}
