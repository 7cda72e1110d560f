/*
 * Encrypts whole 8-byte blocks with DES under a key built once from text in the constructor; each
 * encrypt call makes a new cipher in ECB mode without padding, so instances keep no state between
 * calls.
 */
package com.jalratro.econnect.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** DES encryption of 8-byte blocks with a text key (its first 8 UTF-8 bytes, zero padded). */
public class Des {
	private final SecretKeySpec key;

	public Des(String key) {
		// Only the first 8 UTF-8 bytes count, so two keys that differ only after their eighth byte
		// give the same cipher.
		this.key = new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8), "DES");
	}

	/** Encrypts data whose length is a multiple of 8 bytes. */
	public byte[] encrypt(byte[] data) {
		try {
			Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, key);
			// A length that is not a multiple of 8 makes doFinal throw, which reaches the caller
			// as IllegalArgumentException.
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
