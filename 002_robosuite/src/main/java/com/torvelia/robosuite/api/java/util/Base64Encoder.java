package com.torvelia.robosuite.api.java.util;

import java.util.Base64;

/**
 * Utility method for encoding data as base-64, in the form read back by {@link Base64Decoder}.
 */
public final class Base64Encoder {

	/**
	 * Encodes every three bytes as four characters of the standard alphabet, padding the last
	 * group with '='. The result holds no line breaks or other whitespace.
	 */
	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	// non-instantiable
	private Base64Encoder() {
		// no-op
	}
}
