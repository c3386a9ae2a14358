/*
 * Enumerates the supported data types. Each has a numeric id stored in the database by
 * DataTypeConverter, a lowercase name matched by findByType, and a secure field name.
 */
package com.velremex.model;

import com.velremex.log.Log;
import com.velremex.util.AppArgumentException;
import com.velremex.util.ErrorCode;

public enum DataType {

    TEXT(1, "text", "secure_text"),
    KEYWORD(2, "keyword", "secure_keyword"),
    INTEGER(3, "integer", "secure_integer"),
    BASE64(4, "base64", "secure_base64"),
    DATE(5, "date", "secure_date"),
    IP(6, "ip", "secure_ip"),
    TINY_KEYWORD(7, "tiny_keyword", "secure_tiny_keyword"),
    DATE_NO_MILLIS(8, "date_no_millis", "secure_date_no_millis");

    private final static Log log = Log.getLogger(DataType.class);

    private int id;

    private String type;

    private String secureField;

    DataType(int id, String type, String secureField) {
        this.id = id;
        this.type = type;
        this.secureField = secureField;
    }

    /**
     * Lowercases the input and compares it with each constant's type name, throwing
     * AppArgumentException when none matches. For example, "Keyword" yields KEYWORD, whose
     * secureField is secure_keyword; a null input fails on toLowerCase.
     */
    public static DataType findByType(String typeAsString) {
        log.trace("DataType: {}", typeAsString);

        typeAsString= typeAsString.toLowerCase(); // make case-insensitive
        for(DataType type : DataType.values()) {
            if(type.type.equals(typeAsString)){
                return type;
            }
        }
        throw new AppArgumentException(ErrorCode.UNSUPPORTED_OPERATION, "Unsupported data_type: " + typeAsString);
    }

    public String secureField() {
        return this.secureField;
    }

    public String type() {return this.type;}

    public int id() {
        return this.id;
    }
}
