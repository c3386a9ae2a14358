/*
 * Contract for turning salt and input keying material into keySize bytes.
 */
package com.velremex.crypto.alg.kd;

public interface KeyDerivator {
    byte[] derive(byte[] salt, byte[] ikm, int keySize);
}
