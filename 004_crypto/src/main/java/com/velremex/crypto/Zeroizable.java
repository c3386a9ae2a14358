package com.velremex.crypto;

/**
 * Implemented by classes that clear their sensitive information when zeroized.
 */
public interface Zeroizable {
	void zeroize();
}
