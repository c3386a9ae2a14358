/*
 * Holds private fields for an algorithm name, an initialization vector and a key, beside an
 * encrypt method.
 */
package com.velremex.crypto.alg.aes;

import com.velremex.crypto.key.Key;

public class AESEncoder {

	private String algorithm;
	private byte[] initVector;
	private Key key;

	public void encrypt(final Key seed, final String clearText) {

	}
}
