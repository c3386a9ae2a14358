/*
 * Each constructor fills a different subset of the fields: a plain result, a status with message,
 * an error code with message, an error echoing the input, or search metadata with hits. Because of
 * NON_NULL, only the fields a constructor or setter has set appear in the JSON, so the shape of a
 * response follows from which constructor built it.
 */
package com.velremex.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velremex.util.ErrorCode;

import java.util.List;
import java.util.Map;

/**
 * Response body shared by the controllers. Null fields are left out of the JSON. Search responses
 * carry their hits in result, so getResult() returns the hit list for them as well.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TitaniamResponse {

    @JsonProperty("status")
    private String status;

    /**
     * Serialized as error_code; holds either an ErrorCode constant's name or a string given
     * directly.
     */
    @JsonProperty("error_code")
    private String errorCode;

    @JsonProperty("message")
    private String message;

    @JsonProperty("input")
    private Object input;

    @JsonProperty("metadata")
    private Map<String, Object> metadata;

    @JsonProperty("result")
    private Object result;

    public TitaniamResponse() {
    }

    public TitaniamResponse(Object result) {
        this.result = result;
    }

    public TitaniamResponse(String status, String message) {
        this.status = status;
        this.message = message;
    }

    /**
     * Stores the constant's name as the error code.
     */
    public TitaniamResponse(ErrorCode errorCode, String message) {
        // name() is called on the argument, so passing a null ErrorCode throws
        // NullPointerException here.
        this.errorCode = errorCode.name();
        this.message = message;
    }

    /**
     * A null input or result is simply omitted from the JSON.
     */
    public TitaniamResponse(String errorCode, String message, Object input, Object result) {
        this.errorCode = errorCode;
        this.message = message;
        this.input = input;
        this.result = result;
    }

    /**
     * metadata becomes its own JSON property while the hits go under result; an empty hit list
     * still appears as an empty array, because only null is dropped.
     */
    public TitaniamResponse(Map<String, Object> metadata, List<Map<String, Object>> hits) {
        this.metadata = metadata;
        this.result = hits;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getInput() {
        return input;
    }

    public void setInput(Object input) {
        this.input = input;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

}
