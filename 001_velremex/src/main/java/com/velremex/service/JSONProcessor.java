/*
 * Static helpers that hand out Jackson parsers and generators from one shared JsonFactory, so
 * callers need not build a factory per use.
 */
package com.velremex.service;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

public class JSONProcessor {

    private static final JsonFactory factory = new JsonFactory();

    public static JsonParser parser(String input) throws IOException {
        return factory.createParser(input);
    }

    public static JsonParser parser(InputStream stream) throws IOException {
        return factory.createParser(stream);
    }

    public static JsonGenerator generator() throws IOException{
        StringWriter stringWriter = new StringWriter();
        JsonGenerator generator = factory.createGenerator(stringWriter);
        // Setting an ObjectMapper as codec lets writeObject and writeTree serialize objects and
        // trees; without a codec those calls fail.
        generator.setCodec(new ObjectMapper());
        return generator;
    }
}
