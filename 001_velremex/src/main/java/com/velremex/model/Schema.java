/*
 * Wraps a Mapping under the mappings key and converts it to and from JSON with a new Jackson
 * ObjectMapper per call. Parse or write failures are rethrown as AppStateException.
 */
package com.velremex.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velremex.util.AppStateException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Unknown top-level keys are dropped on read, so only mappings is kept.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Schema {

    @JsonProperty("mappings")
    private Mapping mappings;

    public static Schema deserialize(String json) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(json, Schema.class);
        } catch (IOException e) {
            // The cause's message is copied into the text so the caller sees why parsing failed.
            throw new AppStateException("Failed to deserialize the Schema : " + e.getMessage(), e);
        }
    }

    public byte[] serialize() {
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsBytes(this);
        } catch (JsonProcessingException e) {
            throw new AppStateException("Failed to serialize the Schema object", e);
        }
    }

    public Mapping getMappings() {
        return mappings;
    }

    public void setMappings(Mapping mappings) {
        this.mappings = mappings;
    }

    /**
     * Jackson writes UTF-8 bytes, decoded here as UTF-8.
     */
    public String toJson() {
        return new String(this.serialize(), StandardCharsets.UTF_8);
    }

    /**
     * Mapping declares no toString, so mappings prints in Object's default form.
     */
    @Override
    public String toString() {
        return "Schema{" +
                "mappings=" + mappings +
                '}';
    }

}
