/*
 * Derives key bytes from input keying material in two HMAC stages. derive creates a fresh inner
 * hasher, then extract keys the HMAC with the salt over the input to get a pseudorandom key.
 * expand chains HMAC blocks keyed with that key until enough bytes exist, then truncates. The
 * inner hasher holds one Mac instance that every extract call in a derivation reuses, so each call
 * re-initialises it with its own key.
 */
package com.velremex.crypto.alg.kd;

import com.velremex.log.Log;
import com.velremex.util.AppStateException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Based on a RFC specified Key Derivation algorithm (RFC5869).
 */
public class HKDF implements KeyDerivator {

    private static final Log log = Log.getSecureLogger(HKDF.class);

    /**
     * Gives the Mac algorithm name and its output block size, which sets both the zero salt length
     * and the expand block count.
     */
    Algorithm alg;

    public enum Algorithm {
        HMAC_SHA256("HmacSHA256", 32),
        ;


        String type;
        int blockSize;

        Algorithm(String type, int blockSize) {
            this.type = type;
            this.blockSize = blockSize;
        }
    }

    public HKDF(Algorithm alg) {
        this.alg = alg;
    }

    /**
     * Based on RFC5869 HKDF derivation.
     */
    @Override
    public byte[] derive(byte[] salt, byte[] ikm, int keySize) {
        Objects.requireNonNull(salt, "Salt for HKDF should not be null");
        Objects.requireNonNull(ikm, "The input keying material for HKDF should not be null");

        // A new hasher per call keeps Mac state local to this one derivation.
        HKDFPerMacHasher hkdfMacHasher = new HKDFPerMacHasher();
        byte[] prk = hkdfMacHasher.extract(salt, ikm);
        return hkdfMacHasher.expand(prk, keySize);
    }

    class HKDFPerMacHasher {

        Mac macHasher;

        HKDFPerMacHasher() {
            try {
                this.macHasher = Mac.getInstance(alg.type);
            } catch (NoSuchAlgorithmException e) {
                throw new AppStateException("HKDF - failed to instantiate HMAC hasher", e);
            }
        }

        /**
         * Builds T(i) = HMAC(prk, T(i-1) || i), with i starting at 1 and T(0) empty, and appends
         * each block. For keySize 40 and block size 32, n is 2, so 64 bytes are produced and the
         * first 40 are returned. A keySize of 0 runs no block and returns an empty array.
         */
        private byte[] expand(byte[] prk, int keySize) {
            byte[] t = new byte[0];
            byte[] t_i = new byte[0];
            int n = (int) Math.ceil((double) keySize / alg.blockSize);
            for (int i = 0; i < n; i++) {
                t_i = extract(prk, concat(t_i, (byte) (i+1)));
                t = concat(t, t_i);
            }

            return Arrays.copyOfRange(t, 0, keySize);
        }

        private byte[] extract(byte[] salt, byte[] ikm) {
            try {
                // An empty salt is replaced by a block of zeros
                if (salt.length == 0) {
                    salt = new byte[alg.blockSize];
                }

                macHasher.init(new SecretKeySpec(salt, alg.type));
                macHasher.update(ikm);
                byte[] ret = macHasher.doFinal();
                macHasher.reset();
                return ret;
            } catch (InvalidKeyException e) {
                throw new AppStateException(
                        "HKDF - failed to extract pseudorandom key from the \"input keying material\"", e);
            }
        }

        private byte[] concat(byte[] a, byte[] b) {
            byte[] result = new byte[a.length + b.length];
            System.arraycopy(a, 0, result, 0, a.length);
            System.arraycopy(b, 0, result, a.length, b.length);
            return result;
        }

        private byte[] concat(byte[] a, byte b) {
            byte[] result = new byte[a.length + 1];
            System.arraycopy(a, 0, result, 0, a.length);
            result[a.length] = b;
            return result;
        }
    }
}
