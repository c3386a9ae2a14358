/*
 * Checks that a fixed list of crypto class files and two digest listing files still match expected
 * keyed digests, and can print the current digests in the listing format. execute reads the
 * expected class digests from a listing resource, recomputes a keyed digest over each class file's
 * bytes, then checks the two listing files themselves against constants held in this class.
 * Editing a listing therefore also requires updating its constant. A mismatch throws
 * AppStateException naming a numbered position and logs a freshly generated listing.
 */
package com.velremex.crypto;

import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.velremex.crypto.alg.aes.AESEncoder;
import com.velremex.crypto.alg.aes.AlgoName;
import com.velremex.crypto.alg.aes.BaseEncoderDecoder;
import com.velremex.crypto.alg.aes.CipherCache;
import com.velremex.crypto.alg.aes.CryptoUtil;
import com.velremex.crypto.alg.aes.EncoderDecoder;
import com.velremex.crypto.alg.aes.EncoderDecoderFactory;
import com.velremex.crypto.alg.aes.EncoderDecoderV1;
import com.velremex.crypto.alg.aes.EncoderDecoderV2;
import com.velremex.crypto.alg.aes.FipsModeIndicator;
import com.velremex.crypto.alg.arraypair.ArrayPair;
import com.velremex.crypto.alg.arraypair.ArrayPairAscii;
import com.velremex.crypto.alg.arraypair.ArrayPairBMP;
import com.velremex.crypto.alg.arraypair.ArrayPairNumber;
import com.velremex.crypto.alg.cube.CoordinateArray;
import com.velremex.crypto.alg.cube.Cube;
import com.velremex.crypto.alg.cube.CubeDistances;
import com.velremex.crypto.alg.cube.CubeFace;
import com.velremex.crypto.alg.cube.CubeMove;
import com.velremex.crypto.alg.cube.CubeMoveArray;
import com.velremex.crypto.alg.cube.CubeMovesGenerator;
import com.velremex.crypto.alg.cube.CubeProjection;
import com.velremex.crypto.alg.cube.Size7CubeScrambler;
import com.velremex.crypto.alg.kd.CounterKDF;
import com.velremex.crypto.alg.kd.HKDF;
import com.velremex.crypto.alg.kd.KeyDerivator;
import com.velremex.crypto.alg.shuffler.FYRandom;
import com.velremex.crypto.alg.shuffler.FYShuffler;
import com.velremex.crypto.alg.shuffler.RandomizedShuffler;
import com.velremex.crypto.alg.shuffler.Shuffler;
import com.velremex.crypto.alg.shuffler.ShufflerChain;
import com.velremex.crypto.alg.shuffler.VersionInjector;
import com.velremex.crypto.cache.Cache;
import com.velremex.crypto.cache.CacheManager;
import com.velremex.crypto.cache.LRUCacheManager;
import com.velremex.crypto.engine.AESStrongTangler;
import com.velremex.crypto.engine.AbstractBaseStrongTangler;
import com.velremex.crypto.engine.FieldLevelCacheObject;
import com.velremex.crypto.engine.FieldLevelInitializationFactory;
import com.velremex.crypto.engine.KeywordTangler;
import com.velremex.crypto.fpe.FPEEntanglement;
import com.velremex.crypto.fpe.FPEStrongTangler;
import com.velremex.crypto.fpe.FPEncryption;
import com.velremex.crypto.ip.CryptoIPv6;
import com.velremex.crypto.ip.DataObject;
import com.velremex.crypto.ip.IPCryptoEngine;
import com.velremex.crypto.ip.IPCryptoEngineImpl;
import com.velremex.crypto.ip.IPCryptoProxy;
import com.velremex.crypto.ip.IPv4;
import com.velremex.crypto.ip.IPv6;
import com.velremex.crypto.ip.SearchBound;
import com.velremex.crypto.key.AlgoKeyGenerator;
import com.velremex.crypto.key.BytesKey;
import com.velremex.crypto.key.FileSeedStore;
import com.velremex.crypto.key.Key;
import com.velremex.crypto.key.KeyGenerator;
import com.velremex.crypto.key.SeedStore;
import com.velremex.crypto.key.VaultSeedStore;
import com.velremex.crypto.keyword.KeywordEntangled;
import com.velremex.crypto.keyword.KeywordEntanglement;
import com.velremex.crypto.keyword.Lucky13Charset;
import com.velremex.crypto.license.LicenseModule;
import com.velremex.crypto.util.ArrayUtils;
import com.velremex.crypto.util.BitArray;
import com.velremex.crypto.util.ByteConverter;
import com.velremex.crypto.util.CharArray;
import com.velremex.crypto.util.CodePointArray;
import com.velremex.crypto.util.IPUtils;
import com.velremex.crypto.util.IntArray;
import com.velremex.crypto.util.ObjectArray;
import com.velremex.log.Log;
import com.velremex.util.AppArgumentException;
import com.velremex.util.AppStateException;
import com.velremex.util.ErrorCode;
import com.velremex.util.MapperUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * IntegrityChecker checks the integrity of the crypto class files by comparing
 * keyed digests of their bytes against the digests stored in a resource file.
 * <p>
 * Each line of a digest file holds the resource path, its Base64 digest and
 * the file size, separated by single spaces.
 */
public class IntegrityChecker {
    /**
     * The leading slash matters: these paths are opened with Class.getResourceAsStream, where it
     * makes the path absolute, while class file paths have no slash and go through the
     * ClassLoader.
     */
    public static final String CLASS_DIGESTS_TXT = "/class_digests";
    public static final String CLASS_OB_DIGESTS_TXT = "/class_ob_digests";

    /**
     * Integrity checker digest value for class_digests.
     */
    public static final DigestInfo CHECKSUM_CLASS_DIGESTS = new DigestInfo("9mfr4vVvJWoOnVOwdS7s4Tj4/wGX0H7TMxxy8U/+/dw=", 7882);
    /**
     * Integrity checker digest value for class_ob_digests.
     */
    public static final DigestInfo CHECKSUM_CLASS_OB_DIGESTS = new DigestInfo("2p7wRHqDU8z75iw2yoRmLbD+2dmkul+sqhDVRw+GizU=", 6249);

    /**
     * Every digest, including the two listing constants, is computed under this key, so a
     * different key makes all stored digests mismatch.
     */
    private final Key key;
    /**
     * Maps each listing path to its expected digest; read both when generating output and when
     * verifying.
     */
    private Map<String, DigestInfo> fileMap;

    public IntegrityChecker() {
        key = new BytesKey(BaseEncoding.base16().decode("REPLACE_WITH_INTEGRITY_KEY_HEX"));

        // Double-brace initialization creates an anonymous HashMap subclass; HashMap gives no
        // iteration order, so the two listings may appear or be numbered in either order.
        fileMap = new HashMap<String, DigestInfo>() {{
            put(CLASS_DIGESTS_TXT, CHECKSUM_CLASS_DIGESTS);
            put(CLASS_OB_DIGESTS_TXT, CHECKSUM_CLASS_OB_DIGESTS);
        }};
    }

    private static final Log log = Log.getLogger(IntegrityChecker.class);

    /**
     * List order fixes the position numbers reported on failure: 79 classes take positions 1 to
     * 79, and the two listings take 80 and 81. A class added here needs its own row in the
     * listing, or execute finds no expected entry for it.
     */
    private List<Class> classes = Arrays.asList(Configuration.class, CryptoEngine.class, CryptoException.class, CryptoModule.class, CryptoResult.class, CryptoResultImpl.class,
            PowerupSelfTests.class, Version.class, WildCardSearchType.class, AESEncoder.class, AlgoName.class, BaseEncoderDecoder.class, CipherCache.class, CryptoUtil.class,
            EncoderDecoder.class, EncoderDecoderFactory.class, EncoderDecoderV1.class, EncoderDecoderV2.class, FipsModeIndicator.class, ArrayPair.class, ArrayPairAscii.class,
            ArrayPairBMP.class, ArrayPairNumber.class, CoordinateArray.class, Cube.class, CubeDistances.class, CubeFace.class, CubeMove.class, CubeMoveArray.class,
            CubeMovesGenerator.class, CubeProjection.class, Size7CubeScrambler.class, HKDF.class, CounterKDF.class, KeyDerivator.class, FYRandom.class, FYShuffler.class,
            RandomizedShuffler.class, Shuffler.class, ShufflerChain.class, VersionInjector.class, Cache.class, CacheManager.class, LRUCacheManager.class, AESStrongTangler.class,
            AbstractBaseStrongTangler.class, FieldLevelCacheObject.class, FieldLevelInitializationFactory.class, KeywordTangler.class, FPEEntanglement.class, FPEStrongTangler.class,
            FPEncryption.class, CryptoIPv6.class, DataObject.class, IPCryptoEngine.class, IPCryptoEngineImpl.class, IPCryptoProxy.class, IPv4.class, IPv6.class, SearchBound.class,
            AlgoKeyGenerator.class, BytesKey.class, FileSeedStore.class, Key.class, KeyGenerator.class, SeedStore.class, VaultSeedStore.class, KeywordEntangled.class, KeywordEntanglement.class,
            Lucky13Charset.class, LicenseModule.class, ArrayUtils.class, BitArray.class, ByteConverter.class, CharArray.class, CodePointArray.class, IPUtils.class, IntArray.class,
            ObjectArray.class);

    /**
     * Generates digest lines of the form {@code <resource> <base64 digest> <size>}
     * for all checked classes, followed by the lines for the digest files.
     *
     * @return generated class digests
     */
    public String generateDigest() throws IOException {
        // Starts with a newline so the logged listing begins on its own line.
        StringBuilder digests = new StringBuilder("\n");

        for (String klass : loadResourceNames()) {
            // Class file paths are resolved through this class's ClassLoader, which takes names
            // without a leading slash.
            DigestInfo digestBase64 = generateDigest(klass, getClass().getClassLoader());
            digests.append(klass).append(' ')
                    .append(digestBase64.digest).append(' ')
                    .append(digestBase64.size).append("\n");
        }

        // new line after class digests
        digests.append("\n\n");
        // Listing files are digested after the classes, through the one-argument overload.
        for (Map.Entry<String, DigestInfo> entry : fileMap.entrySet()) {
            DigestInfo digestBase64 = generateDigest(entry.getKey());
            digests.append(entry.getKey()).append(' ')
                    .append(digestBase64.digest).append(' ')
                    .append(digestBase64.size).append("\n");
        }

        // Logs the whole listing at info level before returning it.
        log.info(digests);
        return digests.toString();
    }

    private DigestInfo generateDigest(String resourcePath, ClassLoader classLoader) throws IOException {
        // A null loader falls back to Class.getResourceAsStream; the one-argument overload passes
        // null to use this route for the slash-prefixed listing paths.
        InputStream stream = classLoader != null ? classLoader.getResourceAsStream(resourcePath) : getClass().getResourceAsStream(resourcePath);
        if (stream == null) {
            // Throws AppArgumentException rather than IOException, so the catch in execute does
            // not wrap it.
            throw new AppArgumentException(ErrorCode.INTEGRITY_CHECK_FAILURE, "Unable to find: " + resourcePath);
        }

        // The recorded size is the number of bytes read, for example 6249 for a 6249-byte listing.
        byte[] bytes = ByteStreams.toByteArray(stream);
        // The keyed digest bytes are Base64-encoded before being stored.
        byte[] digest = CryptoUtil.messageDigest(key, bytes);
        return new DigestInfo(MapperUtils.base64Encode(digest), bytes.length);
    }

    private DigestInfo generateDigest(String resourcePath) throws IOException {
        return generateDigest(resourcePath, null);
    }

    /**
     * Verifies every checked class and digest file against its expected digest.
     */
    public void execute() {
        try {
            Map<String, DigestInfo> expected = loadDigests();
            List<String> resources = loadResourceNames();
            // One counter is shared by both loops, so positions continue from the classes into the
            // listing files.
            int counter = 0;
            for (String klass : resources) {
                DigestInfo actualDigest = generateDigest(klass, getClass().getClassLoader());
                // Pre-increment makes positions start at 1.
                assertIntegrityForResource(klass, actualDigest, expected.get(klass), ++counter);
            }
            for (String file : fileMap.keySet()) {
                DigestInfo actualDigest = generateDigest(file);
                assertIntegrityForResource(file, actualDigest, fileMap.get(file), ++counter);
            }

            log.info("Integrity checks passed.");
        } catch (IOException ex) {
            // Only IOException is wrapped; AppArgumentException from a missing resource or a
            // malformed row passes through unchanged.
            throw new AppStateException(ErrorCode.INTEGRITY_CHECK_FAILURE, ex);
        }
        // Reached only when every check passed.
        log.info("software integrity check completed.");
    }


    private void assertIntegrityForResource(String resource, DigestInfo actualDigest,
                                            DigestInfo expectedDigest, int position) throws IOException {
        // Only the digest strings are compared; sizes appear only in the failure message. Before
        // throwing, a complete current listing is logged so the expected values can be compared
        // with the actual ones.
        if (actualDigest == null || false == actualDigest.digest.equals(expectedDigest.digest)) {
            log.info("INTEGRITY_CHECK_FAILURE");
            log.info(generateDigest());
            throw new AppStateException(ErrorCode.INTEGRITY_CHECK_FAILURE, position + ") " + resource + " a:" + actualDigest + ", e: " + expectedDigest);
        }
    }


    private List<String> loadResourceNames() {
        List<String> resources = new ArrayList<>();
        for (Class klass : classes) {
            // getName gives the binary name, so a nested class keeps its $ separator.
            String className = klass.getName();
            // Example: com.velremex.crypto.Field becomes com/velremex/crypto/Field.class;
            // nested classes keep their $ names, matching their class files.
            String classAsPath = className.replace('.', '/') + ".class";
            resources.add(classAsPath);
        }
        return resources;
    }

    private Map<String, DigestInfo> loadDigests() throws IOException {
        String digestFile = digestFileName();
        log.debug(digestFile);

        // Resolved against the classpath root because both listing names start with a slash.
        InputStream stream = getClass().getResourceAsStream(digestFile);
        if (stream == null) {
            throw new AppArgumentException(ErrorCode.INTEGRITY_CHECK_FAILURE, "Unable to find class_digests");
        }

        return parseDigests(stream);
    }

    private String digestFileName() {
        // Uses the runtime simple name: exactly "IntegrityChecker" selects CLASS_DIGESTS_TXT, and
        // any other name, including a subclass's, selects CLASS_OB_DIGESTS_TXT.
        boolean isObf = getClass().getSimpleName().equals("IntegrityChecker");
        return isObf ? CLASS_DIGESTS_TXT : CLASS_OB_DIGESTS_TXT;
    }

    public Map<String, DigestInfo> parseDigests(InputStream stream) throws IOException {
        Map<String, DigestInfo> digests = new HashMap<>();
        // The whole resource is read and split on \n; String.split drops trailing empty strings,
        // so a final newline does not create an extra row.
        String digestAsString = MapperUtils.toString(ByteStreams.toByteArray(stream));
        String[] digestsAsString = digestAsString.split("\n");

        for (String aDigestString : digestsAsString) {
            // Each row must split on single spaces into exactly three parts, for example
            // "com/velremex/crypto/Field.class AbC= 812" gives path, digest and 812; a doubled
            // space adds an empty part and fails this count.
            String[] classAndValue = aDigestString.split(" ");
            if (classAndValue.length != 3) {
                // Logs the current listing at trace level before rejecting the row.
                log.trace(generateDigest());
                throw new AppArgumentException(ErrorCode.INTEGRITY_CHECK_FAILURE, "Invalid digest row: " + aDigestString);
            }

            // A repeated path keeps its last row, because HashMap.put overwrites; a non-numeric
            // size makes Integer.parseInt throw NumberFormatException, which is not wrapped.
            digests.put(classAndValue[0], new DigestInfo(classAndValue[1], Integer.parseInt(classAndValue[2])));
        }

        return digests;
    }

    /**
     * Package-visible fields with no equals method; callers compare the digest field directly.
     */
    public static class DigestInfo {
        String digest;
        int size;

        public DigestInfo(String digest, int size) {
            this.digest = digest;
            this.size = size;
        }

        @Override
        public String toString() {
            // Renders like {"AbC=", 812}, which is how actual and expected values appear in
            // failure messages.
            return "{\"" + digest + '"' + ", " + size + '}';
        }
    }
}
