package com.velremex.parser;

import com.google.common.net.InetAddresses;
import com.velremex.model.TangleType;
import com.velremex.util.DateUtil;

import java.util.HashMap;
import java.util.Map;

public class TypeParserImpl implements TypeParser {

    /**
     * Discovers types from objects
     * @param objectMap The generic Object Map
     * @return type Map that represents fields and types discovered
     */
    @Override
    public Map<String,TangleType> discoverTypes(Map<String, Object> objectMap) {

        Map<String,TangleType> dataTypes = new HashMap<>();
        for(Map.Entry<String, Object> entry: objectMap.entrySet()) {
            Object value = entry.getValue();
            // Only Integer values count as NUMBER. Long, Double, null, nested maps and lists get
            // no entry, so the result can hold fewer keys than the input.
            if (value instanceof Integer) {
                dataTypes.put(entry.getKey(), TangleType.NUMBER);
            }
            else if(value instanceof String){
                String strValue = String.valueOf(entry.getValue());
                // Dates are checked before IPs, so a string that DateUtil accepts takes the type
                // it returns, even if it would also parse as an address.
                TangleType parsedDateFormat = DateUtil.parseDate(strValue);
                if(parsedDateFormat != null) {
                    dataTypes.put(entry.getKey(), parsedDateFormat);
                }
                else if (isValidIP(strValue)){
                    dataTypes.put(entry.getKey(), TangleType.IP);
                }
                else {
                    dataTypes.put(entry.getKey(), TangleType.KEYWORD);
                }
            }
        }
        return dataTypes;
    }


    /**
     * Checks for ip type data type by parsing the value
     * @param ip The IP string
     * @return true if the value parses as an IP address literal
     */
    public boolean isValidIP(final String ip) {
        try {
            // Accepts only IPv4 or IPv6 literals; host names and any parse failure give false.
            InetAddresses.forString(ip);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
