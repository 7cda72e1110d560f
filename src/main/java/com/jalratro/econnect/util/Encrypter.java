/*
 * Reversibly encrypts stored secret text with AES and renders the cipher bytes as upper-case hex;
 * decrypt parses that hex back and reverses the cipher. Both directions share the one key built in
 * the static initializer and go through run, which makes a fresh cipher per call, so the class
 * holds no mutable state.
 */
package com.jalratro.econnect.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the secrets the program stores (passwords, card keys): AES with the program's own key,
 * the same text always giving the same upper-case hexadecimal result.
 */
public class Encrypter {
	private static final SecretKeySpec KEY;

	static {
		try {
			// The key is the first 16 bytes of the SHA-256 digest of a fixed text, so it is the
			// same on every run and values stored earlier stay readable.
			byte[] k = MessageDigest.getInstance("SHA-256").digest("econnect.util.Encrypter".getBytes(StandardCharsets.UTF_8));
			KEY = new SecretKeySpec(Arrays.copyOf(k, 16), "AES");
		} catch (GeneralSecurityException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private Encrypter() {
	}

	/** The encrypted text (null stays null, "" stays ""). */
	public static String encrypt(String plain) {
		if (plain == null || plain.length() == 0) {
			return plain;
		}
		// PKCS5 padding always yields whole 16-byte blocks, so a 5-byte text becomes 16 bytes,
		// that is 32 hex digits.
		return StringUtilities.encodeObfuscatedString(run(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8)));
	}

	/** The plain text of what encrypt gave; anything else is refused. */
	public static String decrypt(String encrypted) {
		if (encrypted == null || encrypted.length() == 0) {
			return encrypted;
		}
		String hex = encrypted.trim();
		// Every result of encrypt has a multiple of 32 hex digits; lower-case digits are accepted
		// as well, and surrounding blanks were trimmed first.
		if (hex.length() % 32 != 0 || !hex.matches("[0-9A-Fa-f]+")) {
			throw new IllegalArgumentException("Not an encrypted text");
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		// Bytes that decrypt but are not valid UTF-8 turn into replacement characters rather than
		// an error.
		return new String(run(Cipher.DECRYPT_MODE, bytes), StandardCharsets.UTF_8);
	}

	private static byte[] run(int mode, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(mode, KEY);
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Not an encrypted text", e);
		}
	}
}
