package com.torvelia.configure;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Turns passwords into the text-safe form stored in configuration files, and back.
 * <p>
 * The key is part of this class, so the stored form only keeps passwords from being read at a
 * glance; anyone with this class can turn them back. The cipher is deterministic, so the same
 * password always gives the same stored form.
 */
public class PasswordUtil {
	private static final byte[] KEY = "torvelia-config!".getBytes(StandardCharsets.US_ASCII);

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	/**
	 * @param password
	 *            the password in plain text
	 * @return the stored form of the password: Base64 text
	 */
	public static String encryptPassword(final String password) {
		return new String(encryptDecrypt(password.getBytes(StandardCharsets.UTF_8), true), StandardCharsets.US_ASCII);
	}

	/**
	 * @param input
	 *            plain bytes to encrypt, or the stored form (Base64 text) to decrypt
	 * @param encrypt
	 *            true to encrypt, false to decrypt
	 * @return the stored form (Base64 text) when encrypting, the plain bytes when decrypting. An
	 *         input that is not a stored form (such as "" or a plain default value) is returned
	 *         unchanged when decrypting.
	 */
	public static byte[] encryptDecrypt(final byte[] input, final boolean encrypt) {
		try {
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			if (encrypt) {
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
				return Base64.getEncoder().encode(cipher.doFinal(input));
			}
			if (input.length == 0) {
				return input;
			}
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			return cipher.doFinal(Base64.getDecoder().decode(input));
		} catch (final IllegalArgumentException | GeneralSecurityException e) {
			if (encrypt) {
				throw new IllegalStateException("Cannot encrypt password", e);
			}
			// Not Base64, or not encrypted with our key: taken as a plain value.
			return input;
		}
	}
}
