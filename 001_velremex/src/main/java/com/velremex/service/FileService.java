/*
 * Turns an uploaded file into an encrypted text token and back into a downloadable file. encode
 * encrypts the bytes through CryptoService and appends a four-character tag made from the file
 * extension; decode strips that tag, decrypts the rest and returns the bytes as an octet-stream
 * attachment named after the tag. Both sides depend on the same FILE_EXTENSION_LENGTH.
 */
package com.velremex.service;

import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.velremex.util.AppStateException;

import java.io.IOException;
import java.util.Random;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

public class FileService {

    @Autowired
    private CryptoService cryptoService;

    private static final String HEADER_KEY_CACHE_CONTROL = "Cache-Control";
    private static final String HEADER_KEY_VALUE_CACHE_CONTROL = "no-cache, no-store, must-revalidate";
    private static final String HEADER_KEY_PRAGMA = "Pragma";
    private static final String HEADER_KEY_VALUE_PRAGMA = "no-cache";
    private static final String HEADER_KEY_EXPIRES = "Expires";
    private static final String HEADER_KEY_VALUE_EXPIRES = "0";
    private static final String HEADER_KEY_CONTENT_DISPOSITION = "Content-Disposition";
    private static final String HEADER_KEY_VALUE_CONTENT_DISPOSITION = "attachment; filename=";
    private static final String HEADER_KEY_ACCESS_CONTROL_EXPOSE_HEADERS = "Access-Control-Expose-Headers";

    private static final int FILE_EXTENSION_LENGTH = 4;
    private static final char FILE_EXTENSION_PADDING_CHAR ='_';

    public String encode(MultipartFile file) {
        if (file.isEmpty()) {
            throw new AppStateException("Input file is empty");
        }
        try {
            // For report.pdf the result is the encrypted text followed by "_pdf".
            String response = cryptoService.aesEncrypt(file.getBytes());
            return appendFileExtension(response, file);
        } catch (IOException e) {
            throw new AppStateException(e);
        }
    }

    public ResponseEntity<Resource> decode(String encoded) {
        if (encoded.isEmpty()) {
            throw new AppStateException("Input content is empty");
        }

        // The last four characters are the tag, e.g. "_pdf"; input shorter than four characters
        // makes substring throw StringIndexOutOfBoundsException.
        String fileExtension = encoded.substring(encoded.length() - FILE_EXTENSION_LENGTH);
        // The tag is found at the very end, so this keeps only the ciphertext before it.
        encoded = encoded.substring(0, encoded.lastIndexOf(fileExtension));
        String fileName = generateFileName(fileExtension);

        HttpHeaders headers = new HttpHeaders();
        // These three headers stop browsers and proxies from caching the decrypted file.
        headers.add(HEADER_KEY_CACHE_CONTROL,
                HEADER_KEY_VALUE_CACHE_CONTROL);
        headers.add(HEADER_KEY_PRAGMA, HEADER_KEY_VALUE_PRAGMA);
        headers.add(HEADER_KEY_EXPIRES, HEADER_KEY_VALUE_EXPIRES);
        headers.add(HEADER_KEY_CONTENT_DISPOSITION, HEADER_KEY_VALUE_CONTENT_DISPOSITION + fileName);
        // Lets browser code on another origin read Content-Disposition and so the generated file
        // name.
        headers.add(HEADER_KEY_ACCESS_CONTROL_EXPOSE_HEADERS,
                HEADER_KEY_CONTENT_DISPOSITION);

        ByteArrayResource resource = new ByteArrayResource(cryptoService.aesDecrypt(encoded));

        return ResponseEntity.ok()
                .headers(headers)
                .contentType(MediaType.parseMediaType("application/octet-stream"))
                .body(resource);
    }

    private String appendFileExtension(String response, MultipartFile file) {
        String fileExtension = Files.getFileExtension(file.getOriginalFilename());
        // Padding to four lets decode strip a fixed length. "pdf" becomes "_pdf", and a name with
        // no extension becomes "____". A longer extension keeps its first four characters.
        fileExtension = Strings.padStart(fileExtension, FILE_EXTENSION_LENGTH, FILE_EXTENSION_PADDING_CHAR)
                .substring(0, FILE_EXTENSION_LENGTH);
        return response.concat(fileExtension);
    }

    /**
     * Builds a name from a random number below one billion plus the tag without padding: "_pdf"
     * gives e.g. "file_42.pdf", while "____" gives "file_42." with nothing after the dot.
     */
    private String generateFileName(String extension) {
        Random rand = new Random();
        int upperbound = 1000000000;
        return "file_" + rand.nextInt(upperbound) + "." +  extension.replace("_", "");
    }
}
