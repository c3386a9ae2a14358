/*
 * Maps each constant to the JCA transformation or algorithm string in algoName, which CipherCache
 * passes to Cipher.getInstance.
 */
package com.velremex.crypto.alg.aes;

public enum AlgoName {

	ALGO_1("AES/CBC/PKCS5Padding"),
	ALGO_2("AES/CBC/NoPadding"),
	ALGO_3("AES/ECB/PKCS5Padding"),
	ALGO_4("AES/ECB/NoPadding"),
	ALGO_SHA_256("SHA-256"),
    ALGO_SHA_512("SHA-512"),
	ALGO_HMAC_SHA_256("HmacSHA256"),
	ALGO_HMAC_SHA_512("HmacSHA512");

	String algoName;

    AlgoName(String algoName) {
        this.algoName = algoName;
    }

}
