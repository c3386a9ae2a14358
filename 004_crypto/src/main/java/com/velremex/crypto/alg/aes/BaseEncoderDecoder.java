/*
 * Performs AES encryption and decryption through javax.crypto, choosing ECB or CBC by AlgoName,
 * and wraps ciphertext with a one-byte algorithm version. encode runs execute in encrypt mode and
 * prefixes 0x01; decode checks or strips that prefix, then runs execute in decrypt mode. In CBC
 * the output carries the IV as its first block, and decryption reads the IV back from there. A
 * cipher is fetched from CipherCache on each call, and execute uses the first KEY_SIZE_IN_BYTES
 * (16) bytes of the Key.
 */
package com.velremex.crypto.alg.aes;

import com.velremex.crypto.CryptoException;
import com.velremex.crypto.key.Key;
import com.velremex.util.AppArgumentException;
import com.velremex.util.AppStateException;
import com.velremex.util.ErrorCode;
import com.velremex.util.VersionMismatchException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class BaseEncoderDecoder implements EncoderDecoder {

	public static final int KEY_SIZE_IN_BYTES = 16;

	@Override
	public byte[] encode(final Key key, final byte[] clearInput, final boolean randomize, final AlgoName algoName ) {

		final byte[] encrypted = execute(key, Cipher.ENCRYPT_MODE, clearInput, randomize, algoName);
		return insertAlgoVersion(encrypted);
	}

	@Override
	public byte[] decode(final Key key, final byte[] encodedInput, final AlgoName algoName) {
		final byte[] encrypted = removeAlgoVersion(encodedInput);

		// In decrypt mode the randomize flag has no effect, because the IV comes from the input.
		return execute(key, Cipher.DECRYPT_MODE, encrypted, true, algoName);
	}

	public static byte[] execute(final Key key, final int opMode, final byte[] value, final boolean randomize, final AlgoName algoName ) {

		// Any AlgoName other than the two ECB entries takes the CBC path.
		if (AlgoName.ALGO_3.equals(algoName)|| AlgoName.ALGO_4.equals(algoName)) {
			return executeECB(key, opMode, value, KEY_SIZE_IN_BYTES, algoName);
		} else {
			final Cipher cipher = CipherCache.getCipherInstance(algoName);

			final byte[] initVector;
			if ( Cipher.ENCRYPT_MODE == opMode ) {
				initVector = new byte[cipher.getBlockSize()];
				initializeIV(key, initVector, randomize);
			} else {
				// The IV is the first block of value. The whole value is still passed on, and
				// executeCBC skips that block.
				initVector = Arrays.copyOfRange(value, 0 , cipher.getBlockSize());
			}

			return executeCBC(key, opMode, initVector, value, KEY_SIZE_IN_BYTES, algoName);
		}

	}


	/**
	 * With randomize false, the IV is all 0x01 bytes, so the same key and input always give the
	 * same ciphertext.
	 */
	public static void initializeIV(final Key key,  final byte[] initVector, final boolean randomize) {
		if (randomize) {
			CipherCache.getSecureRandomInstance().nextBytes(initVector);
		} else {
			Arrays.fill(initVector, (byte)1);
		}
	}

	public static byte[] executeCBC(final Key key, final int opMode, final byte[] initVector, final byte[] input, final int algoKeySizeInBytes, final AlgoName algoName ) {
		final Cipher cipher = CipherCache.getCipherInstance(algoName);
		final byte[] output;
		try {

			final SecretKeySpec secretKeySpec = makeAESKey(key, algoKeySizeInBytes);

			if ( Cipher.ENCRYPT_MODE == opMode ) {
				final int blockSize = cipher.getBlockSize();
				final IvParameterSpec iv = new IvParameterSpec(initVector);

				cipher.init(opMode, secretKeySpec, iv);

				// Example: a 20-byte input under ALGO_1 pads to 32 bytes, giving a 48-byte array
				// whose first 16 bytes are the IV.
				output = new byte[blockSize + cipher.getOutputSize(input.length)];
				System.arraycopy(initVector, 0, output, 0, blockSize);
				cipher.doFinal(input, 0, input.length, output, blockSize); //This output includes first 16 bytes for IV
				return output;
			} else {
				final int blockSize = cipher.getBlockSize();
				final IvParameterSpec iv = new IvParameterSpec(initVector);

				cipher.init(opMode, secretKeySpec, iv);
				// Decrypts only input[blockSize..], so callers must pass the IV-prefixed array,
				// and it must be at least one block long.
				return cipher.doFinal(input, blockSize, input.length - blockSize);
			}
		} catch ( InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException |
				BadPaddingException | ShortBufferException e) {

			// Checked JCA failures become CryptoException here, whereas executeECB wraps the same
			// kinds in AppStateException.
			throw new CryptoException(e);
		}
	}

	public static byte[] executeECB(final Key key, final int opMode, final byte[] input, final int algoKeySizeInBytes, final AlgoName algoName ) {
		final Cipher cipher = CipherCache.getCipherInstance(algoName);
		final byte[] output;
		try {

			final SecretKeySpec secretKeySpec = makeAESKey(key, algoKeySizeInBytes);

			if ( Cipher.ENCRYPT_MODE == opMode ) {
				cipher.init(opMode, secretKeySpec);
				output = new byte[cipher.getOutputSize(input.length)];
				cipher.doFinal(input, 0, input.length, output, 0);
				return output;
			} else {
				cipher.init(opMode, secretKeySpec);
				return cipher.doFinal(input, 0, input.length);

			}
		} catch ( InvalidKeyException | IllegalBlockSizeException |
				BadPaddingException | ShortBufferException  e) {

			throw new AppStateException(e);
		}
	}

	/**
	 * Copies the first size bytes of the key. The assert runs only when assertions are enabled;
	 * otherwise a key.value() shorter than size makes System.arraycopy throw
	 * IndexOutOfBoundsException.
	 */
	static SecretKeySpec makeAESKey(final Key key, final int size) {
		assert(key.size()>=size);
		final byte[] bytes = new byte[size];
		System.arraycopy(key.value(), 0, bytes, 0 , bytes.length);
		return new SecretKeySpec(bytes, "AES");
	}

	static byte[] insertAlgoVersion(final byte[] encrypted) {
		assert encrypted!=null: "encrypted data can not be null";
		byte[] versioned = new byte[encrypted.length + 1];

		// Block-aligned ciphertext plus this byte has a length of 1 mod 16. Example: 32 bytes
		// become 33, and 33 % 16 = 1.
		versioned[0] = 0x01;
		System.arraycopy(encrypted, 0, versioned, 1, encrypted.length);

		return versioned;
	}

	static byte[] removeAlgoVersion(final byte[] stored) {
		assert stored!=null: "stored data can not be null";

		// A length that is a multiple of 16 counts as unversioned and is returned unchanged, and 1
		// mod 16 counts as versioned. Example: 33 bytes are stripped to 32, 48 pass unchanged, and
		// 40 throw AppArgumentException.
		if (stored.length % 16 == 0) {
			return stored;
		} else if (stored.length % 16 == 1){
			final byte[] noVersioned = new byte[stored.length - 1];
			System.arraycopy(stored, 1, noVersioned, 0, stored.length - 1);

			final byte algoVersion = stored[0];
			// Only version 0x01 is accepted; any other first byte throws VersionMismatchException.
			if (algoVersion != 0x01) {
				throw new VersionMismatchException("Algorithm version " + algoVersion + " not supported.");
			}
			return noVersioned;
		} else {
			throw new AppArgumentException(ErrorCode.ALGO_INCORRECT_VERSION_DATA, "Failed to remove version. Unexpected stored data.");
		}
	}

	static byte parseAlgoVersion(final byte[] encoded) {
		// Does not check for 1 mod 16, so any non-aligned non-null input returns its first byte.
		return (encoded == null || (encoded.length % 16) == 0)? 0 : encoded[0];
	}

}
