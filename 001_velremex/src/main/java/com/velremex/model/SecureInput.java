/*
 * Jackson maps a request body onto these fields by the JSON names on them, using the no-arg
 * constructor and the setters. The field initializers supply the defaults, so they hold only when
 * a property is absent; an explicit JSON null goes through the setter and replaces the default
 * with null. Range bounds also stay unparsed strings here.
 */
package com.velremex.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * JSON body of the v2 store, retrieve and search endpoints. The property names and defaults are
 * the ones the request-parameter endpoints use: data_type keyword, security_type aes, view masked,
 * from 0 and size 10. The types stay strings and are resolved by the services.
 */
public class SecureInput {

    /**
     * The single value to store or look up; null when the body has no value property.
     */
    @JsonProperty("value")
    private String value;

    @JsonProperty("field_name")
    private String fieldName;

    @JsonProperty("data_type")
    private String dataType = "keyword";

    @JsonProperty("security_type")
    private String securityType = "aes";

    /**
     * Stays null, not empty, when the body has no fields property.
     */
    @JsonProperty("fields")
    private List<String> fields;

    @JsonProperty("guid")
    private String guid;

    /**
     * Bound from the JSON property view, not viewType.
     */
    @JsonProperty("view")
    private String viewType = "masked";

    /**
     * Has no default, unlike data_type and security_type, so it is null unless the body sets it.
     */
    @JsonProperty("search_type")
    private String searchType;

    /**
     * The four bounds gt, lt, gte and lte are each null when absent, and nothing here checks that
     * they parse or form a range, so gt 10 with lt 5 passes as given.
     */
    @JsonProperty("gt")
    private String greaterThan;

    @JsonProperty("lt")
    private String lesserThan;

    @JsonProperty("gte")
    private String greaterThanEqualTo;

    @JsonProperty("lte")
    private String lesserThanEqualTo;

    /**
     * Plain ints, so a body without from and size yields 0 and 10; no bounds are checked in this
     * class, and a negative or very large size reaches the caller unchanged.
     */
    @JsonProperty("from")
    private int from = 0;

    @JsonProperty("size")
    private int size = 10;

    public SecureInput() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getSecurityType() {
        return securityType;
    }

    public void setSecurityType(String securityType) {
        this.securityType = securityType;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public String getGreaterThan() {
        return greaterThan;
    }

    public void setGreaterThan(String greaterThan) {
        this.greaterThan = greaterThan;
    }

    public String getLesserThan() {
        return lesserThan;
    }

    public void setLesserThan(String lesserThan) {
        this.lesserThan = lesserThan;
    }

    public String getGreaterThanEqualTo() {
        return greaterThanEqualTo;
    }

    public void setGreaterThanEqualTo(String greaterThanEqualTo) {
        this.greaterThanEqualTo = greaterThanEqualTo;
    }

    public String getLesserThanEqualTo() {
        return lesserThanEqualTo;
    }

    public void setLesserThanEqualTo(String lesserThanEqualTo) {
        this.lesserThanEqualTo = lesserThanEqualTo;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

}
