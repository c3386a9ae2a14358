/*
 * Runs known-answer checks over AES-CBC, AES-ECB, AES-FF1, SHA-256, SHA-512, two truncated MACs
 * and a counter-mode key derivation, comparing each output with a fixed upper-case hex string.
 * execute calls the eight test methods in a fixed order. Each test hex-decodes its inputs, runs
 * one of the execute* helpers against the library classes, hex-encodes the output and hands it to
 * validateResult. The first mismatch logs a warning and throws AppStateException, so the tests
 * after it do not run.
 */
package com.velremex.crypto;

import com.google.common.io.BaseEncoding;
import com.idealista.fpe.config.Alphabet;
import com.velremex.crypto.alg.aes.AlgoName;
import com.velremex.crypto.alg.aes.BaseEncoderDecoder;
import com.velremex.crypto.alg.aes.CryptoUtil;
import com.velremex.crypto.alg.kd.CounterKDF;
import com.velremex.crypto.fpe.FPEncryption;
import com.velremex.crypto.key.BytesKey;
import com.velremex.crypto.key.Key;
import com.velremex.log.Log;
import com.velremex.util.AppStateException;
import com.velremex.util.ErrorCode;

import javax.crypto.Cipher;

public class PowerupSelfTests  {

	private static final Log log = Log.getLogger(PowerupSelfTests.class);


	public void execute() {
		executeCBCTest();
		executeECBTest();
		executeFF1Test();
		executeSHA256Test();
		executeSHA512Test();
		executeHMACSHA256Test();
		executeHMACSHA512Test();
		executeHMACSHA256KDFTest();
	}

	public void executeCBCTest() {
		// Encrypt path: a 16-byte IV, a 16-byte key and exactly one 16-byte block, so NoPadding
		// CBC needs no padding and the expected value is one block of 32 hex characters.
		final String encryptResult = executeAESCBC("DB9647058FCD247F9007900125D779A7", "47123E7A4EF816BF6F65524C124F0F15",
				"3407DBFEEF0B4EE8353A34F1AC1FD931", Cipher.ENCRYPT_MODE);
		validateResult("46E235F3F48FBC3707F2116D8BE18EA9", encryptResult, "AES-CBC encrypt"); //IV is dropped 

		// Decrypt path: the third argument is a ciphertext block, which executeAESCBC prefixes
		// with the IV before decrypting.
		final String decryptResult = executeAESCBC("1669DC23B3557375937B588DDF03D485", "AB8C583C50B92518A01722332D5112B7",
				"C280EA177E8115A99752416D377A2BB4", Cipher.DECRYPT_MODE);
		validateResult("C648563301814B003F16A7549FB920E5", decryptResult, "AES-CBC decrypt");
	}

	public void executeECBTest() {
		final String encryptResult = executeAESECB("3D8B84735228A1DF38774D54B630FA82", "07047E1BF39EB059E159F2143A950218", Cipher.ENCRYPT_MODE);
		validateResult("9953891DBE078FAEB9C1408B4EADB39E", encryptResult, "AES-ECB encrypt");

		final String decryptResult = executeAESECB("A6F1772A8222D0920E0897CBC63F5F8B", "4DB22E732F7C7153993F4AAF65FDE1BF", Cipher.DECRYPT_MODE);
		validateResult("3D33065F6BBA00C510600D91231F8EE2", decryptResult, "AES-ECB decrypt");
	}

	public void executeFF1Test() {
		// The radix 62 equals the number of characters in the alphabet string (26 lower-case, 26
		// upper-case, 10 digits). The tweak is one byte and the key is 16 bytes.
		final String encryptResult = executeFF1("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789",
				62, "1E", "eej3",
				"8FCF6003E813951542FF2011F950A4C3", true);
		// FF1 results get no length check; they are compared directly as strings drawn from the
		// alphabet.
		validateResult("ryKX", encryptResult, "AES-FF1 encrypt");

		final String decryptResult = executeFF1("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 62,
				"BB", "twVE",
				"9D87EE4C5902E9694BB9204AA143223C", false);
		validateResult("6jLN", decryptResult, "AES-FF1 decrypt");
	}

	public void executeSHA256Test() {
		final String result = executeSHA("D75A", AlgoName.ALGO_SHA_256);
		validateResult("77E811452B1189FF9B8D8D2EDBF024716515DB217BE75778A65C0AC795E8837E", result, "SHA-256");
	}

	public void executeSHA512Test() {
		final String result = executeSHA("D199", AlgoName.ALGO_SHA_512);
		validateResult("B99661C450A0F262AD73C46F4284C6192E56B0EF47E698D9CD483BFD01045297058BDA263D37EADB59C7811A1D607A46E6A806FAEF0682859223A9C8EFC86EF6", result, "SHA-512");
	}

	public void executeHMACSHA256Test() {
		// The 32 is a MAC length in bits. executeHMACSHA keeps 32 / 4 = 8 hex characters, so only
		// the first 4 bytes of the MAC are compared.
		final String result = executeHMACSHA("DF19050753979FAE134BE5BDD17771D2F02DEAB67197E15FCACCA8600DBCB354", "DCB4941C16DF0EB6D91EE562E039045F", 32, AlgoName.ALGO_HMAC_SHA_256);
		validateResult("99497F71", result, "HMAC-SHA-256");
	}

	public void executeHMACSHA512Test() {
		final String result = executeHMACSHA("257A08B4615312A82E03DDD9D292519FD071FAE335E418919F7A8465218D06A163731E947771454F9750E3B04770FB1DF7", "55B41AFF97B6D0819892D6CA10A1B272", 32, AlgoName.ALGO_HMAC_SHA_512);
		validateResult("998753F9", result, "HMAC-SHA-512");
	}

	public void executeHMACSHA256KDFTest() {
		final int counterLength = 8;
		// The value 8 is passed as outputLen, which executeHMACSHAKDF reads in bits: 8 / 8 = 1
		// derived byte, encoded as the two hex characters checked here.
		final String result = executeHMACSHAKDF("9007B9774AB653C947E2B5B1507E8879", "49404AC47CE8E4B0297C8C09FCEA6954", counterLength);
		validateResult("DE", result, "HMAC-SHA-256-KDF");
	}

	/**
	 * Runs one CBC operation with ALGO_2 (AES/CBC/NoPadding), using the whole decoded key as the
	 * key size, and returns upper-case hex. On encrypt, executeCBC puts the IV before the
	 * ciphertext; on decrypt, it skips the first block of its input. This method adds and removes
	 * that block so that it works on bare ciphertext.
	 */
	public String executeAESCBC(final String ivAsString, final String keyAsString, final String ptAsString, final int opMode) {
		final byte[] bytesKey = BaseEncoding.base16().decode(keyAsString);
		final byte[] bytesPt = BaseEncoding.base16().decode(ptAsString);
		final byte[] bytesIv = BaseEncoding.base16().decode(ivAsString);
		final Key key = new BytesKey(bytesKey);
		byte[] input;
		if (opMode == Cipher.DECRYPT_MODE) {
			input = new byte[bytesIv.length + bytesPt.length];
			System.arraycopy(bytesIv, 0 , input, 0, bytesIv.length);
			System.arraycopy(bytesPt, 0, input, bytesIv.length, bytesPt.length); // IV occupies the first bytes
		} else {
			input = bytesPt;
		}
		final byte[] cipherOutput = BaseEncoderDecoder.executeCBC(key, opMode, bytesIv, input, bytesKey.length, AlgoName.ALGO_2);

		final byte[] result;
		if (opMode == Cipher.ENCRYPT_MODE) {
			// Example: 16 bytes of plaintext give 32 bytes of output (IV plus one block); dropping
			// bytesIv.length = 16 bytes leaves the 16-byte ciphertext.
			final  byte[] encrypted = new byte[cipherOutput.length - bytesIv.length];
			System.arraycopy(cipherOutput, bytesIv.length, encrypted, 0, encrypted.length);
			result = encrypted;
		} else {
			result = cipherOutput;
		}
		final String base16Encoded = BaseEncoding.base16().encode(result);
		// Checks that the hex string has two characters for each byte of the result.
		validateResult(result.length * 2, base16Encoded.length(), "AES-CBC length");

		return base16Encoded;
	}

	/**
	 * Runs one ECB operation with ALGO_4 (AES/ECB/NoPadding), so the input must be whole 16-byte
	 * blocks. No IV is involved, unlike executeAESCBC.
	 */
	public String executeAESECB( final String keyAsString, final String ptAsString, final int opMode) {
		final byte[] bytesKey = BaseEncoding.base16().decode(keyAsString);
		final byte[] bytesPt = BaseEncoding.base16().decode(ptAsString);
		final Key key = new BytesKey(bytesKey);
		final byte[] result = BaseEncoderDecoder.executeECB(key, opMode, bytesPt, bytesKey.length, AlgoName.ALGO_4);

		final String base16Encoded = BaseEncoding.base16().encode(result);
		validateResult(result.length * 2, base16Encoded.length(), "AES-ECB length");
		return base16Encoded;
	}

	public String executeFF1(final String alphabetAsString, final int radix, final String tweakAsString,
							 final String ptAsString, final String keyAsString, final boolean isEncrypt) {
		final byte[] bytesKey = BaseEncoding.base16().decode(keyAsString);
		final byte[] bytesTweak = BaseEncoding.base16().decode(tweakAsString);
		final Key key = new BytesKey(bytesKey);
		// Adapts the alphabet string and radix to the library's Alphabet interface. radix()
		// returns the given value as is; it is not derived from the string length.
		final Alphabet alphabet = new Alphabet() {
			@Override
			public char[] availableCharacters() {
				return alphabetAsString.toCharArray();
			}

			@Override
			public Integer radix() {
				return radix;
			}
		};

		// A new FPEncryption is built on each call with the key's full size. isEncrypt chooses
		// encrypt or decrypt, and both use the same tweak.
		return isEncrypt?FPEncryption.build(key, key.size(), alphabet).encrypt(ptAsString, bytesTweak): FPEncryption.build(key, key.size(), alphabet).decrypt(ptAsString, bytesTweak);
	}

	/**
	 * Hashes the hex-decoded message with CryptoUtil.messageDigest and returns Guava's upper-case
	 * hex, the case that validateResult's equals check needs.
	 */
	protected String executeSHA(final String message, final AlgoName algoName) {
		final byte[] bytesMsg = BaseEncoding.base16().decode(message);
		final byte[] resultBytes = CryptoUtil.messageDigest(bytesMsg, algoName);
		return BaseEncoding.base16().encode(resultBytes);
	}

	protected String executeHMACSHA(final String keyAsString, final String message, final int macLen, final AlgoName algoName) {
		final byte[] bytesKey = BaseEncoding.base16().decode(keyAsString);
		final Key key = new BytesKey(bytesKey);
		final byte[] bytesMsg = BaseEncoding.base16().decode(message);
		final byte[] resultBytes = CryptoUtil.messageDigest(key, bytesMsg, key.size(), algoName);
		// macLen is in bits and each hex character carries 4 bits, so macLen / 4 characters are
		// kept. A macLen that is not a multiple of 4 rounds down.
		return BaseEncoding.base16().encode(resultBytes).substring(0, macLen / 4);
	}

	protected String executeHMACSHAKDF(final String keyAsString, final String fixedData, final int outputLen) {
		final byte[] bytesKey = BaseEncoding.base16().decode(keyAsString);
		final byte[] bytesIkm = BaseEncoding.base16().decode(fixedData);
		final CounterKDF counterKDF = new CounterKDF(CounterKDF.Algorithm.HMAC_SHA256);
		// outputLen is in bits and integer division truncates, so a value such as 12 yields 1
		// byte.
		final int finalOpLength = outputLen/8;

		final byte[] resultBytes = counterKDF.derive(bytesKey, bytesIkm, outputLen/8);
		final String kdfOutput = BaseEncoding.base16().encode(resultBytes);
		// Two hex characters per byte confirm that derive returned exactly the requested number of
		// bytes.
		validateResult(kdfOutput.length(), finalOpLength * 2, "HMAC-SHA-256-KDF length");
		return kdfOutput;
	}

	/**
	 * Compares with equals, so int lengths are boxed and compared by value, and hex strings must
	 * match in case. A mismatch logs a warning and throws AppStateException with SELF_TESTS_FAILED
	 * carrying both values; a match logs success at info level.
	 */
	private void validateResult(final Object actual, final Object expected, final String testName) {
		if (!actual.equals(expected)) {
			log.warn( "{} failed", testName);
			throw new AppStateException(ErrorCode.SELF_TESTS_FAILED, String.format("Actual [%s] and expected [%s] are not same for [%s] test", actual, expected, testName));

		} else {
			log.info( "{} success", testName);
		}
	}
}
