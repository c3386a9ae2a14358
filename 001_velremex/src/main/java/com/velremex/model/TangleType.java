/*
 * Names the Tangle field types that Mapping accepts in schema definitions, each tied to the type
 * string written in a mapping.
 */
package com.velremex.model;

public enum TangleType {

    KEYWORD("tangled_keyword"),
    KEYWORD_STRONG("tangled_keyword2"),
    KEYWORD_STRONG_AES("tangled_keyword3"),
    KEYWORD_STRONG_HMAC("tangled_keyword4"),
    KEYWORD_ENCRYPTED("encrypted_keyword"),
    IP("tangled_ip"),
    /**
     * BASIC_DATE, STRICT_DATE_HOUR_MINUTE_SECOND and STRICT_DATE_TIME_NO_MILLIS share one type
     * string, so findByType can only return the first of them.
     */
    BASIC_DATE(""),
    STRICT_DATE("tangled_date"),
    STRICT_DATE_NO_MILLIS("tangled_date_seconds"),
    STRICT_DATE_HOUR_MINUTE_SECOND(""),
    STRICT_DATE_TIME_NO_MILLIS(""),
    VIEW_MASKED("view_masked"),
    NUMBER("tangled_integer"),
    FPT_NUMBER("fpt_number"),
    KEYWORD_TANGLED("tangled_keyword_tangled"),
    TINY_KEYWORD_TANGLED("tangled_tiny_keyword_tangled"),
    TEXT_TANGLED("tangled_tiny_text_tangled"),
    SUFFIX_TEXT_FIELD("tangled_tiny_text_suffix"),
    IP_TANGLED("tangled_ip_tangled"),
    DATE_TANGLED("tangled_date_tangled"),
    NUMBER_TANGLED("tangled_integer_tangled");

    private String type;

    TangleType(String type) {
        this.type = type;
    }

    /**
     * Exact, case-sensitive match on the type string. Unlike the other lookups, it returns null
     * when nothing matches, leaving the error to Mapping.
     */
    public static TangleType findByType(String typeAsString) {

        for(TangleType type : TangleType.values()) {
            if(type.type.equals(typeAsString)){
                return type;
            }
        }
        return null;
    }

    public String type() {return this.type;}


}
