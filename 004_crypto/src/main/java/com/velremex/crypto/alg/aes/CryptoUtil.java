package com.velremex.crypto.alg.aes;

import com.velremex.crypto.CryptoException;
import com.velremex.crypto.key.Key;
import com.velremex.util.AppStateException;
import com.velremex.util.MapperUtils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    public static final byte ALGO_VERSION = 1;
    public static final String AES_CBC_PKCS5PADDING = "AES/CBC/PKCS5Padding";
    public static final String AES_CBC_NOPADDING = "AES/CBC/NoPadding";
    public static final String AES_ECB_PKCS5PADDING = "AES/ECB/PKCS5Padding";
    public static final String AES_ECB_NOPADDING = "AES/ECB/NoPadding";
    public static final String HMAC_SHA_256 = "HmacSHA256";
    public static final String HMAC_SHA_512 = "HmacSHA512";
    public static final String SHA_256 = "SHA-256";
    public static final String SHA_512 = "SHA-512";

    private static final int ONE_GIB = 1024 * 1024 * 1024;
    private static final boolean DEFAULT_STRING_RANDOMIZE = Boolean.FALSE;
    private static final boolean DEFAULT_BYTE_RANDOMIZE = Boolean.TRUE;

    /**
     * Encrypts a string using the supplied key.
     *
     * @param key       the key to encrypt
     * @param clearText the clearText to encrypt
     * @return The encrypted string in a base64 String
     */
    public static String encrypt(final Key key, final String clearText) {
        return encrypt(key, DEFAULT_STRING_RANDOMIZE , clearText);
    }

    /**
     * Encrypts a string using the supplied key.
     *
     * @param key the key to encrypt
     * @param clearText the clearText to encrypt
     * @return The encrypted string in a base64 String
     */
    public static String encrypt(final Key key, final boolean randomize, final String clearText) {
        return encrypt(key, clearText, randomize, AlgoName.ALGO_1);
    }

    /**
     * Encrypts a byte array using the supplied key.
     *
     * @param key the key to encrypt
     * @param clearText the clearText to encrypt
     * @return The encrypted byte array
     */
    public static byte[] encrypt(final Key key, final byte[] clearText) {
        return encrypt(key, DEFAULT_BYTE_RANDOMIZE, clearText);
    }

    /**
     * Encrypts a byte array using the supplied key.
     *
     * @param key the key to encrypt
     * @param clearText the clearText to encrypt
     * @return The encrypted byte array
     */
    public static byte[] encrypt(final Key key, final boolean randomize, final byte[] clearText) {
        assert key != null : "key can not be null";
        if (MapperUtils.isNullOrEmpty(clearText)) {
            return new byte[0];
        }
        if (clearText.length > ONE_GIB) {
            throw new CryptoException("The size of the input is limited to 1 GiB");
        }
        final EncoderDecoder encoderDecoder = EncoderDecoderFactory.getInstance().fetchByVersion(EncoderDecoder.ALGO_VERSION_CURRENT);
        return encoderDecoder.encode(key, clearText, randomize, AlgoName.ALGO_1);
    }

    /**
     * Encrypts a string using the supplied key.
     *
     * @param key the key to encrypt
     * @param clearText the clearText to encrypt
     * @return The encrypted string in a base64 String
     */
    public static String encrypt(final Key key, final String clearText, final boolean randomize, final AlgoName algoName) {
        assert key != null : "key can not be null";
        if (MapperUtils.isNullOrEmpty(clearText)) {
            return "";
        }
        final byte[] input = clearText.getBytes(StandardCharsets.UTF_8);
        final EncoderDecoder encoderDecoder = EncoderDecoderFactory.getInstance().fetchByVersion(EncoderDecoder.ALGO_VERSION_CURRENT);
        final byte[] encrypted = encoderDecoder.encode(key, input, randomize, algoName);
        return MapperUtils.base64Encode(encrypted);
    }

    /**
     * Decrypts a base64 String using the supplied key. Returns a String.
     *
     * @param key the key to use
     * @param base64Encrypted the encrypted value in a base64 String
     * @return The unencrypted string
     */
    public static String decrypt(final Key key, final String base64Encrypted) {
        return decrypt(key, base64Encrypted, AlgoName.ALGO_1);
    }

    /**
     * Decrypts a byte array using the supplied key. Returns a byte array.
     *
     * @param key the key to use
     * @param encrypted the encrypted bytes
     * @return The unencrypted bytes
     */
    public static byte[] decrypt(final Key key, final byte[] encrypted) {
        assert key != null : "key can not be null";
        if (MapperUtils.isNullOrEmpty(encrypted)) {
            return encrypted;
        }
        // the algorithm version is read from the encrypted data
        final EncoderDecoder encoderDecoder = EncoderDecoderFactory.getInstance().fetchByData(encrypted);
        return encoderDecoder.decode(key, encrypted, AlgoName.ALGO_1);
    }

    /**
     * Decrypts a base64 String using the supplied key. Returns a String.
     *
     * @param key the key to use
     * @param base64Encrypted the encrypted value in a base64 String
     * @return The unencrypted string
     */
    public static String decrypt(final Key key, final String base64Encrypted, final AlgoName algoName) {
        assert key != null : "key can not be null";
        if (MapperUtils.isNullOrEmpty(base64Encrypted)) {
            return "";
        }
        final byte[] input = MapperUtils.base64Decode(base64Encrypted);
        // the algorithm version is read from the encrypted data
        final EncoderDecoder encoderDecoder = EncoderDecoderFactory.getInstance().fetchByData(input);
        final byte[] decrypted = encoderDecoder.decode(key, input, algoName);
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    /**
     * Create a SHA-256 hash.
     *
     * @param input The bytes to digest
     * @return The hashed bytes
     */
    public static byte[] messageDigest(final byte[] input) {
        return messageDigest(input, AlgoName.ALGO_SHA_256);
    }

    /**
     * Create a message digest hash.
     *
     * @param input The bytes to digest
     * @return The hashed bytes
     */
    public static byte[] messageDigest(final byte[] input, final AlgoName algoName) {
        if (input == null) {
            return null;
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algoName.algoName);
            messageDigest.update(input);
            return messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new AppStateException(e);
        }
    }

    public static String messageDigest(final Key key, final String input) {
        if (MapperUtils.isNullOrEmpty(input)) {
            return input;
        }
        return MapperUtils.base64Encode(messageDigest(key, input.getBytes(StandardCharsets.UTF_8)));
    }

    public static String messageDigestBytes(final Key key, final byte[] input) {
        return MapperUtils.base64Encode(messageDigest(key, input));
    }

    public static byte[] messageDigest(final Key key, final byte[] input) {
        return messageDigest(key, input, BaseEncoderDecoder.KEY_SIZE_IN_BYTES, AlgoName.ALGO_HMAC_SHA_256);
    }

    /**
     * Create a message digest hash using the specified key.
     *
     * @param input The bytes to digest
     * @return The hashed bytes
     */
    public static byte[] messageDigest(final Key key, final byte[] input, final int keyByteLength, final AlgoName algoName) {
        try {
            final Mac hmac = Mac.getInstance(algoName.algoName);
            final SecretKeySpec secretKeySpec = BaseEncoderDecoder.makeAESKey(key, keyByteLength);
            hmac.init(secretKeySpec);
            return hmac.doFinal(input);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new AppStateException(e);
        }
    }

    public static String messageDigest(final String input) {
        if (MapperUtils.isNullOrEmpty(input)) {
            return input;
        }
        return MapperUtils.base64Encode(messageDigest(input.getBytes(StandardCharsets.UTF_8)));
    }
}
