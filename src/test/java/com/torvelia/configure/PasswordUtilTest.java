/*
 * Round-trips a password through PasswordUtil, whose stored form is Base64 text. It also checks
 * that decrypting with encryptDecrypt(…, false) leaves values that are not a stored form
 * unchanged.
 */
package com.torvelia.configure;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PasswordUtilTest {
	@Test
	void theStoredFormIsBase64TextThatReadsBackPlain() {
		// The non-ASCII letter checks that UTF-8 encoding survives both directions.
		final String stored = PasswordUtil.encryptPassword("s3cret \u00e6");
		assertTrue(stored.matches("[A-Za-z0-9+/]+=*"), stored);
		assertEquals("s3cret \u00e6", decrypt(stored));
	}

	@Test
	void valuesThatAreNoStoredFormReadBackUnchanged() {
		assertEquals("", decrypt(""));
		assertEquals("admin", decrypt("admin"));
		// Base64, but not of a cipher text
		assertEquals("test", decrypt("test"));
	}

	private static String decrypt(final String stored) {
		// false selects decryption.
		return new String(PasswordUtil.encryptDecrypt(stored.getBytes(UTF_8), false), UTF_8);
	}
}
