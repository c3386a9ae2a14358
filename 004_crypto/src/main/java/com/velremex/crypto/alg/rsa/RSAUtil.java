/*
 * Implements hybrid encryption: encrypt generates a fresh AES session key, wraps it with RSA-OAEP
 * (SHA-256) under the public key, and encrypts the data with that key through CryptoUtil; decrypt
 * reverses these steps. The output is a 4-byte length header, then the RSA-wrapped key, then the
 * AES ciphertext. It also signs and verifies data with SHA256withRSA. Keys arrive as raw encodings
 * from Key.value(): X.509 for public keys and PKCS#8 for private keys. Checked JCA exceptions are
 * rethrown as CryptoException.
 */
package com.velremex.crypto.alg.rsa;

import com.velremex.crypto.CryptoException;
import com.velremex.crypto.alg.aes.CryptoUtil;
import com.velremex.crypto.key.BytesKey;
import com.velremex.crypto.key.Key;
import com.velremex.util.MapperUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class RSAUtil {

    /**
     * Width of the envelope-length prefix; encrypt asserts that MapperUtils.int2Bytes yields
     * exactly this many bytes, since decrypt reads a fixed four.
     */
    public static final int LENGTH_BYTES_COUNT = 4; //header of length

    /**
     * Key size in bits passed to KeyGenerator, so each session key is 16 bytes before RSA
     * wrapping.
     */
    public static final int SESSION_KEY_LENGTH = 128;

    public static byte[] decrypt(byte[] bytes, Key rsaPrivateKey) {

        try {

            // For example, a 2048-bit RSA key gives a 256-byte OAEP envelope, so the header reads
            // 256 and the ciphertext starts at offset 260.
            int ekLength = MapperUtils.bytes2Int(bytes, 0, LENGTH_BYTES_COUNT);
            byte ek[] = new byte[ekLength];
            System.arraycopy(bytes, LENGTH_BYTES_COUNT, ek, 0, ek.length);

            // SecretKeySpec only carries the wrapped bytes; rsaDecryptSessionKey reads them back
            // through getEncoded and unwraps them with the private key.
            byte[] sessionKey = rsaDecryptSessionKey(rsaPrivateKey, new SecretKeySpec(ek, "AES"));

            // Everything after the header and the envelope is taken as the AES ciphertext, to the
            // end of the input.
            int ct_offset = ek.length + LENGTH_BYTES_COUNT;
            byte[] ct = new byte[bytes.length - ct_offset];
            System.arraycopy(bytes, ct_offset, ct, 0, ct.length);

            return CryptoUtil.decrypt(new BytesKey(sessionKey), ct);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidKeySpecException | IllegalBlockSizeException | BadPaddingException e) {
            throw new CryptoException(e);
        }
    }

    public static byte[] encrypt(byte[] input, Key rsaPublicKey) {
        try {

            // A new random key for every call, so no two messages share a session key.
            SecretKey sessionKey = getSessionKey();
            byte[] envelope = rsaEncryptSessionKey(rsaPublicKey, sessionKey);
            byte[] cipherText = CryptoUtil.encrypt(new BytesKey(sessionKey.getEncoded()), input);

            // The length prefix lets decrypt find where the envelope ends, because the envelope
            // size depends on the RSA key size.
            byte[] envelopLengthInBytes = MapperUtils.int2Bytes(envelope.length);
            assert envelopLengthInBytes.length == LENGTH_BYTES_COUNT : "unexpected envelopLengthInBytes";
            envelope = MapperUtils.merge(envelopLengthInBytes, envelope);
            return MapperUtils.merge(envelope, cipherText);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidKeySpecException | IllegalBlockSizeException | BadPaddingException e) {
            throw new CryptoException(e);
        }
    }


    private static byte[] rsaEncryptSessionKey(Key rsaPublicKey, SecretKey sessionKey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException {
        // This transformation must match the one in rsaDecryptSessionKey, or unwrapping fails with
        // a padding error.
        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        rsaCipher.init(Cipher.ENCRYPT_MODE, publicKeyFrom(rsaPublicKey));
        return rsaCipher.doFinal(sessionKey.getEncoded());
    }

    private static byte[] rsaDecryptSessionKey(Key rsaPrivateKey, SecretKey sessionKeyEncrypted) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException {
        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        rsaCipher.init(Cipher.DECRYPT_MODE, privateKeyFrom(rsaPrivateKey));
        return rsaCipher.doFinal(sessionKeyEncrypted.getEncoded());
    }

    private static SecretKey getSessionKey() throws NoSuchAlgorithmException {
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(SESSION_KEY_LENGTH);
        return keyGen.generateKey();
    }

    public static byte[] createSignature(byte[] dataBytes, Key rsaPrivateKey) {

        try {
            // The algorithm name must match the one in verifySignature for signatures to check
            // out.
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKeyFrom(rsaPrivateKey));

            signature.update(dataBytes);

            return signature.sign();
        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidKeySpecException | SignatureException e) {
            throw new CryptoException(e);
        }

    }

    public static boolean verifySignature(byte[] dataBytes, byte[] signatureBytes, Key rsaPublicKey) {

        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKeyFrom(rsaPublicKey));

            signature.update(dataBytes);

            // Returns false when the signature does not match the data; a malformed signature can
            // instead raise SignatureException, which surfaces as CryptoException.
            return signature.verify(signatureBytes);
        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidKeySpecException | SignatureException e) {
            throw new CryptoException(e);
        }

    }

    public static PublicKey publicKeyFrom(Key rsaPublicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Expects DER-encoded X.509 SubjectPublicKeyInfo bytes; any other encoding throws
        // InvalidKeySpecException.
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(rsaPublicKey.value()));
    }

    public static PrivateKey privateKeyFrom(Key rsaPrivateKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Expects DER-encoded PKCS#8 private key bytes; a PKCS#1-only encoding is rejected with
        // InvalidKeySpecException.
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(rsaPrivateKey.value()));
    }

}
