/*
 * Implements the crypto engine on top of the IP proxy base class by sending each call to a helper:
 * keyword entanglements for searchable tangling, an FPE entanglement for format-preserving
 * conversions, strong tanglers that wrap a keyword result in a second keyed layer, and CryptoUtil
 * for AES and digests. Methods without a Field share one FieldLevelCacheObject built at
 * construction for the default field index. Field-based methods derive a key from the field key
 * generator on each call, except keyword encrypt and decrypt, which cache one entanglement per
 * Field.
 */
package com.velremex.crypto.engine;

import com.velremex.crypto.Configuration;
import com.velremex.crypto.CryptoEngine;
import com.velremex.crypto.CryptoException;
import com.velremex.crypto.CryptoResult;
import com.velremex.crypto.Field;
import com.velremex.crypto.WildCardSearchType;
import com.velremex.crypto.alg.aes.CryptoUtil;
import com.velremex.crypto.cache.CacheManager;
import com.velremex.crypto.cache.LRUCacheManager;
import com.velremex.crypto.fpe.FPEEntanglement;
import com.velremex.crypto.fpe.FPEStrongTangler;
import com.velremex.crypto.ip.IPCryptoProxy;
import com.velremex.crypto.key.BytesKey;
import com.velremex.crypto.key.KeyGenerator;
import com.velremex.crypto.keyword.KeywordEntangled;
import com.velremex.crypto.keyword.KeywordEntanglement;

public class JavaCryptoEngine extends IPCryptoProxy implements CryptoEngine {

    private final KeywordEntanglement keywordEntanglement;
    private final FPEEntanglement fpeEntanglement;
    /**
     * Built once from the key generator and the default field index, then shared by both
     * entanglements below and by every Field-less AES, digest and strong-tangle call, so all of
     * them rest on the same derived key.
     */
    private final FieldLevelCacheObject fieldLevelCacheObject;
    /**
     * Typed as the KeywordTangler interface but always holds an FPEStrongTangler, the outer layer
     * for the strongTangle and strongUntangle pairs.
     */
    private final KeywordTangler fpeStrongTangler;
    private final AESStrongTangler aesStrongTangler;
    /**
     * Only its tangle method is called in this class; no method here removes an HMAC layer.
     */
    private final HMacStrongTangler hmacStrongTangler;

    /**
     * Source of the key for every Field-based AES, digest and strong-tangle call, of the key
     * behind each cached per-Field entanglement, and of activeKeyName.
     */
    private final KeyGenerator fieldKeyGenerator;

    /**
     * Keyword entanglements built from the key of each Field, so the cube is built once a Field.
     */
    private final CacheManager<Field, KeywordEntanglement> fieldEntanglements = new LRUCacheManager<>();

    @Deprecated
    public JavaCryptoEngine() {
        // Defaults to non-FIPS mode.
        this(false);
    }

    @Deprecated
    public JavaCryptoEngine(boolean fipsMode) {
        // Uses the shared KeyGenerator instance.
        this(fipsMode, KeyGenerator.getInstance());
    }

    public JavaCryptoEngine(KeyGenerator fieldKeyGenerator) {
        this(false, fieldKeyGenerator);
    }

    public JavaCryptoEngine(boolean fipsMode, KeyGenerator fieldKeyGenerator) {
        super(fipsMode);
        this.fieldKeyGenerator = fieldKeyGenerator;
        // This create overload takes the generator and a field index, while
        // keywordEntanglement(Field) uses the overload that takes an already derived key and a
        // field name.
        this.fieldLevelCacheObject = FieldLevelInitializationFactory.create(fieldKeyGenerator, Configuration.getDefaultFieldIdx());
        // Both entanglements get the same cache object, so default-field keyword tangles and FPE
        // conversions use one derived key.
        this.keywordEntanglement = new KeywordEntanglement(fieldLevelCacheObject);
        this.fpeEntanglement = new FPEEntanglement(fieldLevelCacheObject);
        this.fpeStrongTangler = new FPEStrongTangler();
        this.aesStrongTangler = new AESStrongTangler();
        this.hmacStrongTangler = new HMacStrongTangler();
    }

    @Override
    public CryptoResult<String, String> encrypt(Field field, String clearText) {
        assertFipsMode(false);
        // Uses the Field's own cached entanglement with the field name as the index, where
        // encrypt(String) uses the shared entanglement with the default field index.
        return keywordEntanglement(field).entangle(field.fieldName(), clearText);
    }

    @Override
    public String decrypt(Field field, String tangledText, boolean shuffled) {
        assertFipsMode(false);
        // Mirrors encrypt(Field, ...): the same cached entanglement and field name, with shuffled
        // passed straight through.
        return keywordEntanglement(field).untangle(field.fieldName(), tangledText, shuffled);
    }

    /**
     * The lambda receives the generator and the Field as the last two arguments of get rather than
     * capturing them, so it reads no instance state.
     */
    private KeywordEntanglement keywordEntanglement(Field field) {
        // The field's key is derived only when its entanglement is not cached yet.
        return fieldEntanglements.get(field,
                (KeyGenerator keyGenerator, Field key) -> new KeywordEntanglement(
                        FieldLevelInitializationFactory.create(keyGenerator.createKeyForField(key), key.fieldName())),
                fieldKeyGenerator, field);
    }

    @Override
    public CryptoResult<String, String> encrypt(String clearText) {
        assertFipsMode(false);
        // Uses the entanglement built at construction, so no key derivation happens on this call.
        return keywordEntanglement.entangle(Configuration.getDefaultFieldIdx(), clearText);
    }

    @Override
    public String decrypt(String tangledText, boolean shuffled) {
        assertFipsMode(false);
        return keywordEntanglement.untangle(Configuration.getDefaultFieldIdx(), tangledText, shuffled);
    }

    @Override
    @Deprecated
    public CryptoResult<String, String> strongTangle(String clearText) {
        assertFipsMode(true);

        // Two layers are applied: the default keyword tangle first, then the FPE tangler keyed
        // with the shared derived key.
        CryptoResult<String, String> notSoStrong = encrypt(clearText);
        return fpeStrongTangler.tangle(fieldLevelCacheObject.getDerivedKey(), notSoStrong);
    }

    @Override
    @Deprecated
    public String strongUntangle(String strongTangledText, boolean shuffled) {
        assertFipsMode(true);

        // The layers come off in reverse order: the outer FPE layer first, giving keyword-tangled
        // text that decrypt can read, with one shuffled flag used for both steps.
        String notSoStrong = fpeStrongTangler.untangle(fieldLevelCacheObject.getDerivedKey(),
                strongTangledText, shuffled);
        return decrypt(notSoStrong, shuffled);

    }

    @Override
    @Deprecated
    public String[] encryptFor1toNPositions(String clearText, WildCardSearchType searchType, int nthPosition) {
        assertFipsMode(false);

        // A null searchType makes the enum switch throw NullPointerException before any case runs.
        switch (searchType) {
            case TERM:
            // TERM and STARTS_WITH both return a one-element array holding only the forward
            // tangle.
            case STARTS_WITH: {
                KeywordEntangled tangled = keywordEntanglement.entangle(Configuration.getDefaultFieldIdx(), clearText);
                return new String[]{tangled.getForward()};
            }
            case CONTAINS: {
                // Only CONTAINS reads nthPosition; the other cases ignore it.
                return keywordEntanglement.entangledSearchTerms(Configuration.getDefaultFieldIdx(), clearText, nthPosition);
            }
            case ENDS_WITH: {
                KeywordEntangled tangled = keywordEntanglement.entangle(Configuration.getDefaultFieldIdx(), clearText);
                // ENDS_WITH returns the reverse form of the same tangle instead of the forward
                // one.
                return new String[]{tangled.getReverse()};
            }
            default:
                // Reached only by an enum constant not listed in the cases above.
                throw new CryptoException("Not a valid search type");
        }
    }

    @Override
    @Deprecated
    public String ptNumberToFpe(String plainText) {
        assertFipsMode(false);
        return fpeEntanglement.ptNumberToFpe(plainText);
    }

    @Override
    @Deprecated
    public String fpeToPTNumber(String fpe) {
        assertFipsMode(false);
        return fpeEntanglement.fpeToPtNumber(fpe);
    }

    /**
     * Each FPE conversion delegates to the shared fpeEntanglement, and each ...ToFpe method pairs
     * with the fpeTo... method of the same kind: Number, Ascii or Text.
     */
    @Override
    public String ptAsciiToFpe(String plainText) {
        assertFipsMode(false);
        return fpeEntanglement.ptAsciiToFpe(plainText);
    }

    @Override
    public String fpeToPtAscii(String fpe) {
        assertFipsMode(false);
        return fpeEntanglement.fpeToPtAscii(fpe);
    }

    @Override
    public String ptTextToFpe(String plainText) {
        assertFipsMode(false);
        return fpeEntanglement.ptTextToFpe(plainText);
    }

    @Override
    public String fpeToPtText(String fpe) {
        assertFipsMode(false);
        return fpeEntanglement.fpeToPtText(fpe);
    }

    @Override
    @Deprecated
    public String aesEncrypt(String clearText) {
        assertFipsMode(true);

        // Uses the shared derived key; this overload passes no randomize flag to CryptoUtil.
        return CryptoUtil.encrypt(fieldLevelCacheObject.getDerivedKey(), clearText);
    }

    @Override
    @Deprecated
    public String aesDecrypt(String encryptedText) {
        assertFipsMode(true);

        return CryptoUtil.decrypt(fieldLevelCacheObject.getDerivedKey(), encryptedText);
    }

    @Override
    @Deprecated
    public byte[] aesDecrypt(byte[] encrypted) {
        assertFipsMode(true);

        return CryptoUtil.decrypt(fieldLevelCacheObject.getDerivedKey(), encrypted);
    }

    @Override
    @Deprecated
    public CryptoResult<String, String> strongAESTangle(String clearText) {
        assertFipsMode(true);

        CryptoResult<String, String> cryptoResult = encrypt(clearText);
        // Same two-layer order as strongTangle, with the AES tangler as the outer layer.
        return aesStrongTangler.tangle(fieldLevelCacheObject.getDerivedKey(), cryptoResult);
    }

    @Override
    @Deprecated
    public String strongAESUntangle(String tangledText, boolean shuffled) {
        assertFipsMode(true);
        // Unlike strongUntangle, no keyword decrypt follows, so the AES tangler's output is
        // returned as it is.
        return aesStrongTangler.untangle(fieldLevelCacheObject.getDerivedKey(), tangledText, shuffled);
    }

    @Override
    @Deprecated
    public String simpleDigest(String tangledText) {
        assertFipsMode(true);
        // The three digest methods key CryptoUtil with the shared derived key and differ only in
        // input and output types.
        return CryptoUtil.messageDigest(fieldLevelCacheObject.getDerivedKey(), tangledText);
    }

    @Override
    @Deprecated
    public byte[] simpleDigest(byte[] tangledText) {
        assertFipsMode(true);
        return CryptoUtil.messageDigest(fieldLevelCacheObject.getDerivedKey(), tangledText);
    }

    @Override
    @Deprecated
    public String simpleDigestBytes(byte[] tangledText) {
        assertFipsMode(true);
        return CryptoUtil.messageDigestBytes(fieldLevelCacheObject.getDerivedKey(), tangledText);
    }

    @Override
    public String aesEncrypt(String clearText, boolean randomize) {
        assertFipsMode(true);

        // randomize is passed through to CryptoUtil unchanged.
        return CryptoUtil.encrypt(fieldLevelCacheObject.getDerivedKey(), randomize, clearText);
    }

    @Override
    @Deprecated
    public byte[] aesEncrypt(byte[] clearText, boolean randomize) {
        assertFipsMode(true);

        return CryptoUtil.encrypt(fieldLevelCacheObject.getDerivedKey(), randomize, clearText);
    }

    @Override
    @Deprecated
    public CryptoResult<String, String> strongHMacTangle(String clearText) {
        assertFipsMode(true);

        CryptoResult<String, String> cryptoResult = encrypt(clearText);
        return hmacStrongTangler.tangle(fieldLevelCacheObject.getDerivedKey(), cryptoResult);
    }

    @Override
    public String aesEncrypt(Field field, String clearText, boolean randomize) {
        // Unlike the Field-less AES methods, this makes no assertFipsMode call and derives the
        // Field's key on each call; the three overloads below do the same.
        return CryptoUtil.encrypt(fieldKeyGenerator.createKeyForField(field), randomize, clearText);
    }

    @Override
    public String aesDecrypt(Field field, String encryptedText) {
        return CryptoUtil.decrypt(fieldKeyGenerator.createKeyForField(field), encryptedText);
    }

    @Override
    public byte[] aesDecrypt(Field field, byte[] encrypted) {
        return CryptoUtil.decrypt(fieldKeyGenerator.createKeyForField(field), encrypted);
    }

    @Override
    public byte[] aesEncrypt(Field field, byte[] clearText, boolean randomize) {
        return CryptoUtil.encrypt(fieldKeyGenerator.createKeyForField(field), randomize, clearText);
    }

    @Override
    public String activeKeyName() {
        return fieldKeyGenerator.activeKeyName();
    }

    @Override
    public CryptoResult<String, String> strongTangle(Field field, String clearText) {
        assertFipsMode(true);

        // Only the outer FPE layer uses the Field's key; the inner layer is the Field-less encrypt
        // on the default field index.
        CryptoResult<String, String> notSoStrong = encrypt(clearText);
        return fpeStrongTangler.tangle(fieldKeyGenerator.createKeyForField(field), notSoStrong);
    }

    @Override
    public String strongUntangle(Field field, String strongTangledText, boolean shuffled) {
        assertFipsMode(true);

        String notSoStrong = fpeStrongTangler.untangle(fieldKeyGenerator.createKeyForField(field),
                strongTangledText, shuffled);
        // Removes the Field-keyed FPE layer, then decrypts with the default-field entanglement,
        // matching how strongTangle(Field, ...) built the text.
        return decrypt(notSoStrong, shuffled);
    }

    @Override
    public CryptoResult<String, String> strongHMacTangle(Field field, String clearText) {
        assertFipsMode(true);

        CryptoResult<String, String> cryptoResult = encrypt(clearText);
        // As in strongTangle(Field, ...), the Field's key goes only to the outer HMAC layer, and
        // the inner tangle uses the default field index.
        return hmacStrongTangler.tangle(fieldKeyGenerator.createKeyForField(field), cryptoResult);
    }

    @Override
    public CryptoResult<String, String> strongAESTangle(Field field, String clearText) {
        assertFipsMode(true);

        CryptoResult<String, String> cryptoResult = encrypt(clearText);
        // The Field's key keys only the outer AES layer, and the inner tangle uses the default
        // field index.
        return aesStrongTangler.tangle(fieldKeyGenerator.createKeyForField(field), cryptoResult);
    }

    @Override
    public String strongAESUntangle(Field field, String tangledText, boolean shuffled) {
        assertFipsMode(true);
        // No keyword decrypt follows, so the output matches strongAESUntangle(String, boolean)
        // apart from the key.
        return aesStrongTangler.untangle(fieldKeyGenerator.createKeyForField(field), tangledText, shuffled);
    }

    @Override
    public String simpleDigest(Field field, String tangledText) {
        assertFipsMode(true);
        // The digest is keyed with the Field's key, derived again on each call.
        return CryptoUtil.messageDigest(fieldKeyGenerator.createKeyForField(field), tangledText);
    }

    @Override
    public byte[] simpleDigest(Field field, byte[] tangledText) {
        assertFipsMode(true);
        return CryptoUtil.messageDigest(fieldKeyGenerator.createKeyForField(field), tangledText);
    }

    @Override
    public String simpleDigestBytes(Field field, byte[] tangledText) {
        assertFipsMode(true);
        return CryptoUtil.messageDigestBytes(fieldKeyGenerator.createKeyForField(field), tangledText);
    }

    @Override
    public String aesEncryptWithKey(byte[] key, String clearText) {
        // The raw bytes are wrapped in a BytesKey and randomize is always true; neither the key
        // generator nor assertFipsMode is involved.
        return CryptoUtil.encrypt(new BytesKey(key), true, clearText);
    }

    @Override
    public String aesDecryptWithKey(byte[] key, String cipherText) {
        // Uses the same BytesKey wrapping as aesEncryptWithKey, with no randomize flag.
        return CryptoUtil.decrypt(new BytesKey(key), cipherText);
    }
}
