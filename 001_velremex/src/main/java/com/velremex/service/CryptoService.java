/*
 * Builds one CryptoEngine and AuditLogger from its own Container and offers per-type conversions
 * over them: HMAC digests, AES, RSA decryption and signature checks, and keyword, integer, date,
 * IP, text and FPE tangling. Most batch methods pass their input through values and eachValue,
 * which turn one value or a collection into an ordered map from each input string to its result;
 * the integer pair loops over values directly. The S3 methods apply keyword tangling to every
 * value of JSON or NDJSON records, while the BySchema variants parse NDJSON and hand the maps to
 * DocumentProcessor.
 */
package com.velremex.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.net.InetAddresses;
import com.velremex.audit.AuditLogger;
import com.velremex.audit.AuditModule;
import com.velremex.crypto.Configuration;
import com.velremex.crypto.CryptoEngine;
import com.velremex.crypto.CryptoModule;
import com.velremex.crypto.Field;
import com.velremex.crypto.alg.rsa.RSAUtil;
import com.velremex.crypto.key.BytesKey;
import com.velremex.crypto.key.Key;
import com.velremex.inject.Container;
import com.velremex.log.Log;
import com.velremex.model.TangleType;
import com.velremex.model.ViewType;
import com.velremex.types.DateTypeHandler;
import com.velremex.util.AppArgumentException;
import com.velremex.util.AppConstants;
import com.velremex.util.FileLocation;
import com.velremex.util.MapperUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * Facade over the CryptoEngine that CryptoModule builds from the keys in the config dir. Keywords
 * are given in their forward tangled form; the AES members use the key derived from the active key.
 */
public class CryptoService {

    private static final Log log = Log.getLogger(CryptoService.class);

    /**
     * A single mapper serves all NDJSON reading and writing; it is only used for reads and writes,
     * never reconfigured, which Jackson allows across threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Reads each NDJSON line as a generic map, so nested objects become maps and lists.
     */
    private static final TypeReference<Map<String, Object>> DOCUMENT = new TypeReference<>() {};

    private final CryptoEngine cryptoEngine;
    private final AuditLogger auditLogger;

    @Autowired
    @Lazy
    private DocumentProcessor documentProcessor;

    /**
     * Each new CryptoService builds its own Container with the audit and crypto modules and takes
     * both the engine and the audit logger from it.
     */
    public CryptoService() {
        Container container = new Container().addModule(new AuditModule()).addModule(new CryptoModule());
        this.cryptoEngine = container.getInstance(CryptoEngine.class);
        this.auditLogger = container.getInstance(AuditLogger.class);
    }

    public CryptoEngine getCryptoEngine() {
        return cryptoEngine;
    }

    /**
     * @return the name of the keyring's active key
     */
    public String getActiveIndexName() {
        return cryptoEngine.activeKeyName();
    }

    /**
     * The given values take precedence; every other key resolves as in dev mode.
     */
    public void initAppConstants(Map<AppConstants.Key, String> properties) {
        // The lambda calls getOrDefault on the given map at each lookup, so the map is read at
        // lookup time rather than copied, and later changes to it are seen.
        AppConstants.initValueProvider((key, devDefault) -> properties.getOrDefault(key, devDefault));
    }

    /**
     * Reads a PEM key from the config dir.
     */
    public Key readKey(String fileName) {
        String pem = MapperUtils.readContents(FileLocation.getInstance().absolutePath(fileName));
        // Drops the lines starting with five dashes, joins the rest and removes all whitespace, so
        // line-wrapped base64 decodes as one string; the decoded bytes become the key.
        String base64 = pem.lines()
                .filter(line -> !line.startsWith("-----"))
                .collect(Collectors.joining())
                .replaceAll("\\s", "");
        return new BytesKey(MapperUtils.base64Decode(base64));
    }

    public String decrypt(String base64Encrypted, Key rsaPrivateKey) {
        // The ciphertext arrives base64-encoded, and the RSA output is read as UTF-8 text.
        return new String(RSAUtil.decrypt(MapperUtils.base64Decode(base64Encrypted), rsaPrivateKey), StandardCharsets.UTF_8);
    }

    public boolean verifySignature(String data, String base64Signature, Key rsaPublicKey) {
        // The signature is checked over the UTF-8 bytes of data, so it must have been made over
        // that same encoding.
        return RSAUtil.verifySignature(data.getBytes(StandardCharsets.UTF_8),
                MapperUtils.base64Decode(base64Signature), rsaPublicKey);
    }

    /**
     * Settings such as the S3 credentials hold the form aesEncrypt gives.
     */
    public String sysPropertyDecrypt(String encrypted) {
        return aesDecryptStr(encrypted);
    }

    public String hMacSha256Digest(String value) {
        return cryptoEngine.simpleDigest(value);
    }

    public String hMacSha256Digest(byte[] value) {
        return cryptoEngine.simpleDigestBytes(value);
    }

    public String aesEncrypt(String value) {
        return cryptoEngine.aesEncrypt(value, true);
    }

    public String aesEncrypt(byte[] value) {
        // Encrypts through the byte path and base64-encodes the result, giving a string that
        // aesDecrypt(String) can decode back to bytes.
        return MapperUtils.base64Encode(aesEncryptBytes(value));
    }

    public byte[] aesEncryptBytes(byte[] value) {
        return cryptoEngine.aesEncrypt(value, true);
    }

    public byte[] aesDecrypt(byte[] encrypted) {
        return cryptoEngine.aesDecrypt(encrypted);
    }

    public byte[] aesDecrypt(String base64Encrypted) {
        return aesDecrypt(MapperUtils.base64Decode(base64Encrypted));
    }

    public String aesDecryptStr(String base64Encrypted) {
        // Unlike aesDecrypt(String), this passes the base64 text straight to the engine and
        // returns text rather than bytes.
        return cryptoEngine.aesDecrypt(base64Encrypted);
    }

    /**
     * The AES members' form made while the named key of the keyring was active (a vault row
     * records it); without a name, the active key's.
     */
    public String aesDecryptStr(String base64Encrypted, String keyName) {
        // A null keyName falls back to the active key; otherwise the key name with the default
        // field index selects the key to decrypt with.
        return keyName == null ? aesDecryptStr(base64Encrypted)
                : cryptoEngine.aesDecrypt(Field.of(keyName, Configuration.getDefaultFieldIdx()), base64Encrypted);
    }

    public byte[] aesDecrypt(byte[] encrypted, String keyName) {
        return keyName == null ? aesDecrypt(encrypted)
                : cryptoEngine.aesDecrypt(Field.of(keyName, Configuration.getDefaultFieldIdx()), encrypted);
    }

    public String strongTangle(String value) {
        return cryptoEngine.strongTangle(value).getForward();
    }

    public String strongAESTangle(String value) {
        return cryptoEngine.strongAESTangle(value).getForward();
    }

    public String strongHMacTangle(String value) {
        return cryptoEngine.strongHMacTangle(value).getForward();
    }

    public long tangleInteger(int value) {
        return cryptoEngine.tangleInteger(value);
    }

    public int unTangleInteger(long tangled) {
        return cryptoEngine.untangleInteger(tangled);
    }

    /**
     * Dates in the STRICT_DATE form (yyyy-MM-dd).
     */
    public String tangleDate(String value) {
        return new DateTypeHandler().encrypt(TangleType.STRICT_DATE, null, null, value, cryptoEngine);
    }

    public String unTangleDate(String tangled) {
        return new DateTypeHandler().decrypt(TangleType.STRICT_DATE, null, null, tangled, cryptoEngine);
    }

    public String tangleIP(String ip) {
        // Guava's InetAddresses.forString throws IllegalArgumentException for text that is not an
        // IPv4 or IPv6 literal, and does no DNS lookup.
        return cryptoEngine.tangleIP(InetAddresses.forString(ip));
    }

    public String untangleIP(String tangled) {
        // toAddrString gives the canonical form, so an IPv6 address such as 2001:db8:0:0::1 comes
        // back as 2001:db8::1, textually different from what was tangled.
        return InetAddresses.toAddrString(cryptoEngine.untangleIP(tangled));
    }

    public String tangleSchema(Field field, String schemaJson, boolean randomize) {
        // randomize is passed through to the engine's AES call; unTangleSchema takes the field the
        // same way to read the result back.
        return cryptoEngine.aesEncrypt(field, schemaJson, randomize);
    }

    public String unTangleSchema(Field field, String tangledSchema) {
        return cryptoEngine.aesDecrypt(field, tangledSchema);
    }

    /**
     * Records a use of a typed field: an encrypt event, or a decrypt event when a view is given.
     */
    public void trackUsage(String schemaName, String schemaVersion, String userName, String fieldName,
                           String fieldType, String viewType) {
        // Schema name, version, user, field and type are forwarded; the fourth logger argument is
        // always null and the count always 0.
        if (viewType == null) {
            auditLogger.logEncryptEvent(schemaName, schemaVersion, userName, null, fieldName, fieldType, 0);
        } else {
            auditLogger.logDecryptEvent(schemaName, schemaVersion, userName, null, fieldName, fieldType, 0);
        }
    }

    /**
     * The length of the tangled form of the first {@code length} characters, for prefix searches.
     */
    public int calculateContentLength(TangleType tangleType, int length) {
        // KEYWORD triples the length, e.g. a 4-character prefix gives 12; KEYWORD_STRONG gives 8n
        // - 3, so 4 characters give 29, 1 gives 5 and 0 gives -3; every other type keeps the
        // length as is.
        if (tangleType == TangleType.KEYWORD) {
            return 3 * length;
        }
        if (tangleType == TangleType.KEYWORD_STRONG) {
            return 8 * length - 3;
        }
        return length;
    }

    public String getUnTangleKeyword(TangleType tangleType, String tangled, boolean shuffled) {
        // Only KEYWORD_STRONG uses the strong untangle; every other type, KEYWORD included, goes
        // to the plain decrypt, and shuffled is passed to either.
        if (tangleType == TangleType.KEYWORD_STRONG) {
            return cryptoEngine.strongUntangle(tangled, shuffled);
        }
        return cryptoEngine.decrypt(tangled, shuffled);
    }

    public Map<String, String> getTangleKeywords(Object input) {
        // Uses the engine's plain keyword encrypt and keeps the forward form, the counterpart of
        // getUnTangleKeywords.
        return eachValue(input, value -> cryptoEngine.encrypt(value).getForward());
    }

    public Map<String, String> getUnTangleKeywords(Object input) {
        return eachValue(input, value -> getUnTangleKeyword(TangleType.KEYWORD, value, false));
    }

    public Map<String, String> getTangleKeywords2(Object input) {
        return eachValue(input, this::strongTangle);
    }

    public Map<String, String> getUnTangleKeywords2(Object input) {
        return eachValue(input, value -> getUnTangleKeyword(TangleType.KEYWORD_STRONG, value, false));
    }

    public Map<Integer, byte[]> getTangleIntegers(Object input) {
        Map<Integer, byte[]> result = new LinkedHashMap<>();
        for (String value : values(input)) {
            // Integer.parseInt throws NumberFormatException for non-numeric text or values outside
            // the int range, e.g. 3000000000.
            int integer = Integer.parseInt(value);
            // Keyed by the parsed int, so "7" and "07" collapse into one entry; the shuffled
            // tangled long is stored as raw bytes.
            result.put(integer, cryptoEngine.shuffleLong(tangleInteger(integer)));
        }
        return result;
    }

    public Map<String, Integer> getUnTangleIntegers(Object input) {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (String value : values(input)) {
            // Each value is base64 text of shuffled bytes: it is decoded, deshuffled back to the
            // long, then untangled to the int, reversing getTangleIntegers once its bytes are
            // base64-encoded.
            result.put(value, unTangleInteger(cryptoEngine.deShuffleLong(MapperUtils.base64Decode(value))));
        }
        return result;
    }

    /**
     * Every character becomes an 'x', so the length shows.
     */
    public Map<String, String> getMaskedKeywords(Object input) {
        // e.g. "abc" gives "xxx", and an empty string gives an empty mask.
        return eachValue(input, value -> "x".repeat(value.length()));
    }

    public Map<String, String> getTangleIPs(Object input) {
        return eachValue(input, this::tangleIP);
    }

    public Map<String, String> getUnTangleIPs(Object input) {
        return eachValue(input, this::untangleIP);
    }

    public Map<String, String> getTangleTexts(Object input) {
        return eachValue(input, cryptoEngine::ptTextToFpe);
    }

    public Map<String, String> getUnTangleTexts(Object input) {
        return eachValue(input, cryptoEngine::fpeToPtText);
    }

    public Map<String, String> getEncryptAES(Object input) {
        return eachValue(input, this::aesEncrypt);
    }

    public Map<String, String> getDecryptAES(Object input) {
        return eachValue(input, this::aesDecryptStr);
    }

    public Map<String, String> getEncryptFPE(Object input) {
        return eachValue(input, cryptoEngine::ptAsciiToFpe);
    }

    public Map<String, String> getDecryptFPE(Object input) {
        return eachValue(input, cryptoEngine::fpeToPtAscii);
    }

    public Map<String, String> getEncryptFPENumber(Object input) {
        return eachValue(input, cryptoEngine::ptNumberToFpe);
    }

    public Map<String, String> getDecryptFPENumber(Object input) {
        return eachValue(input, cryptoEngine::fpeToPTNumber);
    }

    public Map<String, String> getTangleDate(Object input) {
        return eachValue(input, this::tangleDate);
    }

    public Map<String, String> getUntangleDate(Object input) {
        return eachValue(input, this::unTangleDate);
    }

    /**
     * Every value of every record is tangled as a keyword; the keys stay.
     */
    public List<Map<String, String>> getTangleKeywordsForS3JSON(List<Map<String, String>> records) {
        return eachRecordValue(records, value -> cryptoEngine.encrypt(value).getForward());
    }

    public List<Map<String, String>> getUnTangleKeywordsForS3JSON(List<Map<String, String>> records) {
        return eachRecordValue(records, value -> getUnTangleKeyword(TangleType.KEYWORD, value, false));
    }

    public String getTangleKeywordsForS3NDJSON(String ndjson) {
        // The empty TypeReference is inferred as a list of String-to-String maps, so a line
        // holding a nested object fails to parse and raises AppArgumentException.
        return toNDJSON(getTangleKeywordsForS3JSON(fromNDJSON(ndjson, new TypeReference<>() {})));
    }

    public String getUnTangleKeywordsForS3NDJSON(String ndjson) {
        return toNDJSON(getUnTangleKeywordsForS3JSON(fromNDJSON(ndjson, new TypeReference<>() {})));
    }

    /**
     * Each line is tangled as the schema types its fields.
     */
    public String getTangleKeywordsForS3NDJSONBySchema(String ndjson, String schemaName, String version) {
        List<Map<String, Object>> documents = fromNDJSON(ndjson, DOCUMENT);
        // The processor is handed the parsed maps and the same list is serialized afterwards, so
        // its changes to those maps are what gets written.
        documentProcessor.tangle(documents, schemaName, version);
        return toNDJSON(documents);
    }

    public String getUnTangleKeywordsForS3NDJSONBySchema(String ndjson, String schemaName, String version) {
        List<Map<String, Object>> documents = fromNDJSON(ndjson, DOCUMENT);
        // Untangles with the CLEAR view rather than a masked one.
        documentProcessor.untangle(documents, schemaName, version, ViewType.CLEAR);
        return toNDJSON(documents);
    }

    /**
     * A request input is one value or a list of them.
     */
    private static List<String> values(Object input) {
        List<String> values = new ArrayList<>();
        // A collection yields one string per element via String.valueOf, so a null element becomes
        // the text "null"; null input gives an empty list and any other object a single string.
        if (input instanceof Collection) {
            for (Object value : (Collection<?>) input) {
                values.add(String.valueOf(value));
            }
        } else if (input != null) {
            values.add(String.valueOf(input));
        }
        return values;
    }

    private static Map<String, String> eachValue(Object input, Function<String, String> function) {
        // LinkedHashMap keeps input order; duplicate inputs collapse into one entry, while the
        // function still runs once per occurrence.
        Map<String, String> result = new LinkedHashMap<>();
        for (String value : values(input)) {
            result.put(value, function.apply(value));
        }
        return result;
    }

    private static List<Map<String, String>> eachRecordValue(List<Map<String, String>> records,
                                                             Function<String, String> function) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> record : records) {
            Map<String, String> converted = new LinkedHashMap<>();
            // Keys keep their record order and a null value stays null without calling the
            // function; each record gets a new map, so the input records are left unchanged.
            record.forEach((key, value) -> converted.put(key, value == null ? null : function.apply(value)));
            result.add(converted);
        }
        return result;
    }

    private static <T> List<T> fromNDJSON(String ndjson, TypeReference<T> type) {
        List<T> records = new ArrayList<>();
        // \R matches \n, \r\n and \r, so Windows and Unix line ends both split; blank lines are
        // skipped and an empty string gives an empty list.
        for (String line : ndjson.split("\\R")) {
            if (!line.isBlank()) {
                try {
                    records.add(MAPPER.readValue(line, type));
                } catch (JsonProcessingException e) {
                    throw new AppArgumentException("Invalid NDJSON line: " + line, e);
                }
            }
        }
        return records;
    }

    private static String toNDJSON(List<?> records) {
        StringBuilder ndjson = new StringBuilder();
        for (Object record : records) {
            try {
                // Every record, the last included, ends with '\n', so an empty list gives an empty
                // string.
                ndjson.append(MAPPER.writeValueAsString(record)).append('\n');
            } catch (JsonProcessingException e) {
                throw new AppArgumentException("Unable to write record", e);
            }
        }
        return ndjson.toString();
    }
}
