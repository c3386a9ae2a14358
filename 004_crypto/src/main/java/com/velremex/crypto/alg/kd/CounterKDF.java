package com.velremex.crypto.alg.kd;

import com.velremex.crypto.CryptoException;
import com.velremex.log.Log;

import java.util.Objects;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.KDFCounterBytesGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KDFCounterParameters;

public class CounterKDF implements KeyDerivator {

    private static final Log log = Log.getSecureLogger(CounterKDF.class);

    private static final int counterLengthInBits = 8;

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

    public CounterKDF(Algorithm alg) {
        this.alg = alg;
    }

    /**
     * Derive a new byte array using the BouncyCastle Library. Uses the counter-based mode of key derivation as
     * defined by NIST Special Publication 800-108: Recommendation for Key Derivation Using Pseudorandom Functions.
     *
     * @param salt    - Salt to be used during derivation
     * @param ikm     - IKM (Initial Keying Material) to base the derived material on
     * @param keySize - Size of the returned array
     * @return The derived bytes
     */
    @Override
    public byte[] derive(byte[] salt, byte[] ikm, int keySize) {
        try {
            Objects.requireNonNull(salt, "Salt for HKDF should not be null");
            Objects.requireNonNull(ikm, "The input keying material for HKDF should not be null");

            HMac hMac = new HMac(new SHA256Digest());
            KDFCounterBytesGenerator generator = new KDFCounterBytesGenerator(hMac);
            KDFCounterParameters ctrParams = new KDFCounterParameters(salt, ikm, counterLengthInBits);
            generator.init(ctrParams);

            byte[] prk = new byte[keySize];
            generator.generateBytes(prk, 0, prk.length);
            return prk;
        } catch (DataLengthException | IllegalArgumentException e) {
            throw new CryptoException(e);
        }
    }
}
