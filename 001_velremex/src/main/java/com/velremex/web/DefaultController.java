/*
 * Exposes single-value and JSON-body endpoints that pass input to CryptoService for keyword,
 * keyword2, integer, IP, text and date tangling, for masking, and for AES and FPE encryption,
 * wrapping each result map in a TitaniamResponse. The GET /tangle and /untangle endpoints pick a
 * handler by the type parameter and call it directly, so they share its error handling. Every
 * handler turns any failure into a TitaniamException with BAD_REQUEST, which AppExceptionHandler
 * sends back as a 400 plain-text response.
 */
package com.velremex.web;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velremex.exception.TitaniamException;
import com.velremex.model.TangleRequest;
import com.velremex.model.TitaniamResponse;
import com.velremex.service.CryptoService;
import com.velremex.service.DocumentProcessor;
import com.velremex.service.SchemaService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DefaultController {
    @Autowired
    private CryptoService cryptoService;

    @Autowired
    private DocumentProcessor documentProcessor;

    @Autowired
    private SchemaService schemaService;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Fixed reply at the root; with no method given, the mapping matches every HTTP method.
     */
    @RequestMapping("/")
    public String index(){
        return "hai!!";
    }

    /**
     * Serves index.html from the classpath as text, joining lines with a newline, so line endings
     * become newlines and the final newline is dropped. If the resource is absent, the null stream
     * makes InputStreamReader throw NullPointerException, which AppExceptionHandler reports as
     * 500.
     */
    @GetMapping("/main")
    public String mainPage()  throws IOException {
        try (InputStream stream = this.getClass().getResourceAsStream("/index.html")) {
           return new BufferedReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .lines()
                    .collect(Collectors.joining("\n"));
        }
    }

    /**
     * Both query parameters are required, so a request without type fails before this runs, yet
     * the value is masked through keywordMasked whatever type says.
     */
    @GetMapping("/masked")
    public TitaniamResponse maskedKeywordSingleAsParam(@RequestParam(name="value") String keyword, @RequestParam(name="type") String type) {
        return keywordMasked(new TangleRequest<>(keyword));
    }

    /**
     * Dispatches on type to the matching POST handler with the value wrapped in a TangleRequest.
     * For 'integer' the value is parsed before the handler's try block, so 'abc' throws a
     * NumberFormatException that reaches AppExceptionHandler unwrapped and gives 500, not 400; an
     * unknown type throws UnsupportedOperationException, also 500, with body '[Error] null'.
     */
    @GetMapping("/tangle")
    public TitaniamResponse tangleKeywordSingleAsParam(@RequestParam(name="value") String keyword, @RequestParam(name="type") String type) {
        TitaniamResponse titaniamResponse;
        switch (type) {
            case "keyword": titaniamResponse = tangleKeyword(new TangleRequest<>(keyword)); break;
            case "keyword2": titaniamResponse = tangleKeyword2(new TangleRequest<>(keyword)); break;
            case "integer": titaniamResponse = tangleInteger(new TangleRequest<>(Integer.parseInt(keyword))); break;
            case "ip": titaniamResponse = tangleIp(new TangleRequest<>(keyword)); break;
            case "text": titaniamResponse = tangleText(new TangleRequest<>(keyword)); break;
            case "aes": titaniamResponse = encryptAES(new TangleRequest<>(keyword)); break;
            case "fpe": titaniamResponse = encryptFPE(new TangleRequest<>(keyword)); break;
            case "fpenumber": titaniamResponse = encryptFPENumber(new TangleRequest<>(keyword)); break;
            case "date": titaniamResponse = tangleDate(new TangleRequest<>(keyword)); break;
            default : throw new UnsupportedOperationException();
        }
        return titaniamResponse;
    }

    /**
     * Same dispatch for the reverse operations, except that 'integer' passes the value on as an
     * unparsed string.
     */
    @GetMapping("/untangle")
    public TitaniamResponse unTangleKeywordSingleAsParam(@RequestParam(name="value") String keyword, @RequestParam(name="type") String type) {
        TitaniamResponse titaniamResponse;
        switch (type) {
            case "keyword": titaniamResponse = unTangleKeyword(new TangleRequest<>(keyword)); break;
            case "keyword2": titaniamResponse = unTangleKeyword2(new TangleRequest<>(keyword)); break;
            case "integer": titaniamResponse = unTangleInteger(new TangleRequest<>(keyword)); break;
            case "ip": titaniamResponse = unTangleIp(new TangleRequest<>(keyword)); break;
            case "text": titaniamResponse = unTangleText(new TangleRequest<>(keyword)); break;
            case "aes": titaniamResponse = decryptAES(new TangleRequest<>(keyword)); break;
            case "fpe": titaniamResponse = decryptFPE(new TangleRequest<>(keyword)); break;
            case "fpenumber": titaniamResponse = decryptFPENumber(new TangleRequest<>(keyword)); break;
            case "date": titaniamResponse = unTangleDate(new TangleRequest<>(keyword)); break;
            default : throw new UnsupportedOperationException();
        }
        return titaniamResponse;
    }

    /**
     * Masks the keyword taken from the URL path; a value containing '/' does not match this single
     * path segment.
     */
    @GetMapping("/keyword/masked/{keyword}")
    public TitaniamResponse keywordMaskedSingle(@PathVariable String keyword) {
        return keywordMasked(new TangleRequest<String>(keyword));
    }

    /**
     * Passes the request body's input to CryptoService unchanged and returns its map as the
     * payload. Catching Exception means runtime errors from the service are also reported as 400,
     * carrying the cause's message.
     */
    @PostMapping("/keyword/tangle")
    public TitaniamResponse tangleKeyword(@RequestBody TangleRequest tangleRequest) {
        try {
            Map<String, String> tangleKeywords = cryptoService.getTangleKeywords(tangleRequest.getInput());
            return new TitaniamResponse(tangleKeywords);
        } catch (Exception e) {
            throw new TitaniamException(e.getMessage(), e, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Reverse of tangleKeyword through getUnTangleKeywords; GET /untangle with type 'keyword'
     * lands here too.
     */
    @PostMapping("/keyword/untangle")
    public TitaniamResponse unTangleKeyword(@RequestBody TangleRequest tangleRequest) {
        try {
            Map<String, String> unTangleKeywords = cryptoService.getUnTangleKeywords(tangleRequest.getInput());
            return new TitaniamResponse(unTangleKeywords);
        } catch (Exception e) {
            throw new TitaniamException(e.getMessage(), e, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Second keyword scheme, a separate CryptoService method from tangleKeyword; reached from GET
     * /tangle with type 'keyword2'.
     */
    @PostMapping("/keyword2/tangle")
    public TitaniamResponse tangleKeyword2(@RequestBody TangleRequest tangleRequest) {
        try {
            Map<String, String> tangleKeywords = cryptoService.getTangleKeywords2(tangleRequest.getInput());
            return new TitaniamResponse(tangleKeywords);
        } catch (Exception e) {
            throw new TitaniamException(e.getMessage(), e, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Reverses keyword2 values through getUnTangleKeywords2, with the same 400 wrapping as the
     * other handlers.
     */
    @PostMapping("/keyword2/untangle")
    public TitaniamResponse unTangleKeyword2(@RequestBody TangleRequest tangleRequest) {
        try {
            Map<String, String> unTangleKeywords = cryptoService.getUnTangleKeywords2(tangleRequest.getInput());
            return new TitaniamResponse(unTangleKeywords);
        } catch (Exception e) {
            throw new TitaniamException(e.getMessage(), e, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Unlike the other handlers, the result map is keyed by Integer and holds byte arrays; from
     * GET /tangle the input is already an Integer.
     */
    @PostMapping("/integer/tangle")
    public TitaniamResponse tangleInteger(@RequestBody TangleRequest tangleRequest) {
        try {
            Map<Integer, byte[]> tangleIntegers = cryptoService.getTangleIntegers(tangleRequest.getInput());
            return new TitaniamResponse(tangleIntegers);
        } catch (Exception e) {
            throw new TitaniamException(e.getMessage(), e, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Result shape is the reverse of tangleInteger's: string keys mapped to Integer values.
     */
    @PostMapping("/integer/untangle")
    public TitaniamResponse unTangleInteger(@RequestBody TangleRequest tangleRequest) {
        try {
            Map<String, Integer> unTangleIntegers = cryptoService.getUnTangleIntegers(tangleRequest.getInput());
            return new TitaniamResponse(unTangleIntegers);
        } catch (Exception e) {
            throw new TitaniamException(e.getMessage(), e, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Shared by GET /masked, GET /keyword/masked/{keyword} and this POST body endpoint, so a
     * change here affects all three.
     */
    @PostMapping("/keyword/masked")
    public TitaniamResponse keywordMasked(@RequestBody TangleRequest tangleRequest) {
        try {
            Map<String, String> maskedKeywords = cryptoService.getMaskedKeywords(tangleRequest.getInput());
            return new TitaniamResponse(maskedKeywords);
        } catch (Exception e) {
            throw new TitaniamException(e.getMessage(), e, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Tangles IP input through getTangleIPs; GET /tangle with type 'ip' lands here.
     */
    @PostMapping("/ip/tangle")
    public TitaniamResponse tangleIp(@RequestBody TangleRequest tangleRequest) {
        try {
            Map<String, String> tangleIPs = cryptoService.getTangleIPs(tangleRequest.getInput());
            return new TitaniamResponse(tangleIPs);
        } catch (Exception e) {
            throw new TitaniamException(e.getMessage(), e, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Reverse of tangleIp through getUnTangleIPs, for type 'ip' on GET /untangle.
     */
    @PostMapping("/ip/untangle")
    public TitaniamResponse unTangleIp(@RequestBody TangleRequest tangleRequest) {
        try {
            Map<String, String> unTangleIPs = cryptoService.getUnTangleIPs(tangleRequest.getInput());
            return new TitaniamResponse(unTangleIPs);
        } catch (Exception e) {
            throw new TitaniamException(e.getMessage(), e, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Text tangling through getTangleTexts, reached from GET /tangle with type 'text'.
     */
    @PostMapping("/text/tangle")
    public TitaniamResponse tangleText(@RequestBody TangleRequest tangleRequest) {
        try {
            Map<String, String> tangleTexts = cryptoService.getTangleTexts(tangleRequest.getInput());
            return new TitaniamResponse(tangleTexts);
        } catch (Exception e) {
            throw new TitaniamException(e.getMessage(), e, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Reverse of tangleText through getUnTangleTexts.
     */
    @PostMapping("/text/untangle")
    public TitaniamResponse unTangleText(@RequestBody TangleRequest tangleRequest) {
        try {
            Map<String, String> unTangleTexts = cryptoService.getUnTangleTexts(tangleRequest.getInput());
            return new TitaniamResponse(unTangleTexts);
        } catch (Exception e) {
            throw new TitaniamException(e.getMessage(), e, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * AES encryption through getEncryptAES; type 'aes' on GET /tangle maps here, so the same query
     * style covers encryption.
     */
    @PostMapping("/aes/encrypt")
    public TitaniamResponse encryptAES(@RequestBody TangleRequest tangleRequest) {
        try {
            Map<String, String> encryptTexts = cryptoService.getEncryptAES(tangleRequest.getInput());
            return new TitaniamResponse(encryptTexts);
        } catch (Exception e) {
            throw new TitaniamException(e.getMessage(), e, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Decrypts AES values through getDecryptAES; reached from GET /untangle with type 'aes'.
     */
    @PostMapping("/aes/decrypt")
    public TitaniamResponse decryptAES(@RequestBody TangleRequest tangleRequest) {
        try {
            Map<String, String> decryptTexts = cryptoService.getDecryptAES(tangleRequest.getInput());
            return new TitaniamResponse(decryptTexts);
        } catch (Exception e) {
            throw new TitaniamException(e.getMessage(), e, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * FPE encryption of text through getEncryptFPE, type 'fpe' on GET /tangle.
     */
    @PostMapping("/fpe/encrypt")
    public TitaniamResponse encryptFPE(@RequestBody TangleRequest tangleRequest) {
        try {
            Map<String, String> encryptTexts = cryptoService.getEncryptFPE(tangleRequest.getInput());
            return new TitaniamResponse(encryptTexts);
        } catch (Exception e) {
            throw new TitaniamException(e.getMessage(), e, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Reverse of encryptFPE through getDecryptFPE.
     */
    @PostMapping("/fpe/decrypt")
    public TitaniamResponse decryptFPE(@RequestBody TangleRequest tangleRequest) {
        try {
            Map<String, String> decryptTexts = cryptoService.getDecryptFPE(tangleRequest.getInput());
            return new TitaniamResponse(decryptTexts);
        } catch (Exception e) {
            throw new TitaniamException(e.getMessage(), e, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Numeric FPE variant through getEncryptFPENumber; from GET /tangle the value stays a string
     * here, unlike with type 'integer'.
     */
    @PostMapping("/fpenumber/encrypt")
    public TitaniamResponse encryptFPENumber(@RequestBody TangleRequest tangleRequest) {
        try {
            Map<String, String> encryptTexts = cryptoService.getEncryptFPENumber(tangleRequest.getInput());
            return new TitaniamResponse(encryptTexts);
        } catch (Exception e) {
            throw new TitaniamException(e.getMessage(), e, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Reverse of encryptFPENumber through getDecryptFPENumber, type 'fpenumber' on GET /untangle.
     */
    @PostMapping("/fpenumber/decrypt")
    public TitaniamResponse decryptFPENumber(@RequestBody TangleRequest tangleRequest) {
        try {
            Map<String, String> decryptTexts = cryptoService.getDecryptFPENumber(tangleRequest.getInput());
            return new TitaniamResponse(decryptTexts);
        } catch (Exception e) {
            throw new TitaniamException(e.getMessage(), e, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Date tangling through getTangleDate; the GET /tangle path passes the date text unparsed,
     * leaving format handling to the service.
     */
    @PostMapping("/date/tangle")
    public TitaniamResponse tangleDate(@RequestBody TangleRequest tangleRequest) {
        try {
            Map<String, String> encryptTexts = cryptoService.getTangleDate(tangleRequest.getInput());
            return new TitaniamResponse(encryptTexts);
        } catch (Exception e) {
            throw new TitaniamException(e.getMessage(), e, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Reverse of tangleDate through getUntangleDate, type 'date' on GET /untangle.
     */
    @PostMapping("/date/untangle")
    public TitaniamResponse unTangleDate(@RequestBody TangleRequest tangleRequest) {
        try {
            Map<String, String> decryptTexts = cryptoService.getUntangleDate(tangleRequest.getInput());
            return new TitaniamResponse(decryptTexts);
        } catch (Exception e) {
            throw new TitaniamException(e.getMessage(), e, HttpStatus.BAD_REQUEST);
        }
    }
}
