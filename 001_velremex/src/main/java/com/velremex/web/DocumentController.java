/*
 * Converts JSON documents against a named schema version by streaming the request body through a
 * parser into an in-memory generator via DocumentProcessor. It hands multipart uploads and
 * plain-text payloads to FileService for file encoding and decoding.
 */
package com.velremex.web;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.velremex.model.ViewType;
import com.velremex.service.AWSS3Service;
import com.velremex.service.CryptoService;
import com.velremex.service.DocumentProcessor;
import com.velremex.service.FileService;
import com.velremex.service.JSONProcessor;
import com.velremex.service.SchemaService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class DocumentController {

    @Autowired
    private CryptoService cryptoService;

    @Autowired
    private DocumentProcessor documentProcessor;

    @Autowired
    private SchemaService schemaService;

    @Autowired
    private AWSS3Service awsS3Service;

    @Autowired
    private FileService fileService;

    /**
     * Parser and generator are declared before the try so both close there, the generator first
     * since resources close in reverse order. The close flushes buffered output, which is why the
     * target is read only after the block. An IOException propagates to AppExceptionHandler as
     * 500.
     */
    @PostMapping("/encode/{schemaName}/{schemaVersion}")
    public String encodeDocument(@PathVariable String schemaName, @PathVariable String schemaVersion,
                                 @RequestBody String documents) throws IOException {
        JsonParser parser = JSONProcessor.parser(documents);
        JsonGenerator generator = JSONProcessor.generator();
        try (parser; generator) {
            documentProcessor.tangle(parser, generator, schemaName, schemaVersion);
        }
        return generator.getOutputTarget().toString();
    }

    /**
     * Same streaming as encodeDocument, untangling with the requested view; viewtype defaults to
     * CLEAR, and a value Spring can't convert to ViewType fails before this method runs.
     */
    @PostMapping("/decode/{schemaName}/{schemaVersion}")
    public String decodeDocument(@PathVariable String schemaName, @PathVariable String schemaVersion,
                                 @RequestBody String documents,
                                 @RequestParam(name="viewtype", required = false, defaultValue = "CLEAR") ViewType viewtype) throws IOException {
        JsonParser parser = JSONProcessor.parser(documents);
        JsonGenerator generator = JSONProcessor.generator();
        try (parser; generator) {
            documentProcessor.untangle(parser, generator, schemaName, schemaVersion, viewtype);
        }
        return generator.getOutputTarget().toString();
    }

    /**
     * Expects the upload in the multipart part named 'file' and returns whatever text FileService
     * produces.
     */
    @PostMapping(value = "/encode", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public String encodeFile(@RequestParam("file") MultipartFile file) {
        return fileService.encode(file);
    }

    /**
     * Accepts only text/plain bodies; the whole response entity, status and headers included,
     * comes from FileService.
     */
    @PostMapping(value = "/decode", consumes = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<Resource> decodeFile(@RequestBody String encoded) {
        return fileService.decode(encoded);
    }
}
