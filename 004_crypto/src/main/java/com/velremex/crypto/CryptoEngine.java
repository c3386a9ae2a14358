package com.velremex.crypto;

import com.velremex.crypto.alg.aes.FipsModeIndicator;
import com.velremex.crypto.ip.IPCryptoEngine;
import com.velremex.crypto.ip.SearchBound;

import java.net.InetAddress;

/**
 * The CryptoEngine Interface provides access to cryptographic APIs.
 * <p>
 * Access CryptoEngine via an instance of {@link CryptoModule}.
 */
public interface CryptoEngine extends IPCryptoEngine, FipsModeIndicator {

    /**
     * Also carries the IPCryptoEngine operations and the FipsModeIndicator status queries. The
     * deprecated overloads take no Field; prefer the Field forms, which name the index and field
     * being processed.
     */
    @Deprecated
    String aesEncrypt(String plainText);

    @Deprecated
    String aesEncrypt(String plainText, boolean randomize);

    @Deprecated
    String aesDecrypt(String base64CT);

    /**
     * A Field built by Field.of equals another with the same index and field names, so equal names
     * select the same field.
     */
    String aesDecrypt(Field fieldId, String base64CT);

    String aesEncrypt(Field fieldId, String plainText, boolean randomize);

    @Deprecated
    byte[] aesEncrypt(byte[] plainText, boolean randomize);

    byte[] aesEncrypt(Field fieldId, byte[] plainText, boolean randomize);

    @Deprecated
    byte[] aesDecrypt(byte[] cipherText);

    byte[] aesDecrypt(Field field, byte[] cipherText);

    /**
     * Encrypt a plain text.
     *
     * @param plainText text to encrypt
     * @return CryptoResult encryption result
     */
    CryptoResult<String, String> encrypt(String plainText);

    /**
     * Decrypt a cipher text.
     *
     * @param text     to decrypt
     * @param shuffled whether text is the shuffled form
     * @return decrypted text
     */
    String decrypt(String text, boolean shuffled);

    /**
     * Encrypt a plain text with the key of the field.
     */
    CryptoResult<String, String> encrypt(Field field, String plainText);

    /**
     * Decrypt a cipher text with the key of the field.
     */
    String decrypt(Field field, String text, boolean shuffled);

    @Deprecated
    CryptoResult<String, String> strongTangle(String plainText);

    CryptoResult<String, String> strongTangle(Field field, String plainText);

    @Deprecated
    String strongUntangle(String cipherText, boolean shuffled);

    String strongUntangle(Field field, String cipherText, boolean shuffled);

    @Deprecated
    CryptoResult<String, String> strongHMacTangle(String plaintext);

    CryptoResult<String, String> strongHMacTangle(Field field, String plaintext);

    @Deprecated
    CryptoResult<String, String> strongAESTangle(String plainText);

    CryptoResult<String, String> strongAESTangle(Field field, String plainText);

    @Deprecated
    String strongAESUntangle(String cipherText, boolean shuffled);

    String strongAESUntangle(Field field, String cipherText, boolean shuffled);

    String simpleDigest(String plainText);

    String simpleDigest(Field field, String plainText);

    byte[] simpleDigest(byte[] plainText);

    byte[] simpleDigest(Field field, byte[] plainText);

    String simpleDigestBytes(byte[] plainText);

    String simpleDigestBytes(Field field, byte[] plainText);

    String[] encryptFor1toNPositions(String plainText, WildCardSearchType searchType, int n);

    String ptNumberToFpe(String number);

    String fpeToPTNumber(String number);

    String ptAsciiToFpe(String plainText);

    String fpeToPtAscii(String cipherText);

    String ptTextToFpe(String plainText);

    String fpeToPtText(String cipherText);

    SearchBound calculateSearchBoundsForCIDR(String cidr);

    SearchBound calculateSearchBoundsFor(InetAddress start, InetAddress end);

    String activeKeyName();

    String aesEncryptWithKey(byte[] key, String plainText);

    String aesDecryptWithKey(byte[] key, String cipherText);
}
