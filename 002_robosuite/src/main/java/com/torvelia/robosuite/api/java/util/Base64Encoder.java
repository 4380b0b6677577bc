package com.torvelia.robosuite.api.java.util;

/**
 * Utility method for encoding data as base-64, in the form read back by {@link Base64Decoder}.
 */
public final class Base64Encoder {

	private static final char _BASE_64_PADDING = '=';

	/**
	 * A-Z for 0-25, a-z for 26-51, 0-9 for 52-61, then '+' and '/'.
	 */
	private static final char[] _ALPHABET =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	/**
	 * Encodes every three bytes as four characters, padding the last group with '='. The result
	 * holds no line breaks or other whitespace.
	 */
	public static String encode(byte[] data) {

		StringBuffer out = new StringBuffer(((data.length + 2) / 3) * 4);

		int i = 0;
		// whole groups of three bytes...
		for (; i + 2 < data.length; i += 3) {
			int x = ((data[i] & 0xFF) << 16) | ((data[i + 1] & 0xFF) << 8) | (data[i + 2] & 0xFF);
			out.append(_ALPHABET[(x >> 18) & 0x3F]);
			out.append(_ALPHABET[(x >> 12) & 0x3F]);
			out.append(_ALPHABET[(x >> 6) & 0x3F]);
			out.append(_ALPHABET[x & 0x3F]);
		}

		// ...then one or two remaining bytes, with padding
		int remaining = data.length - i;
		if (remaining == 1) {
			int x = (data[i] & 0xFF) << 16;
			out.append(_ALPHABET[(x >> 18) & 0x3F]);
			out.append(_ALPHABET[(x >> 12) & 0x3F]);
			out.append(_BASE_64_PADDING);
			out.append(_BASE_64_PADDING);
		} else if (remaining == 2) {
			int x = ((data[i] & 0xFF) << 16) | ((data[i + 1] & 0xFF) << 8);
			out.append(_ALPHABET[(x >> 18) & 0x3F]);
			out.append(_ALPHABET[(x >> 12) & 0x3F]);
			out.append(_ALPHABET[(x >> 6) & 0x3F]);
			out.append(_BASE_64_PADDING);
		}

		return out.toString();
	}

	// non-instantiable
	private Base64Encoder() {
		// no-op
	}
}
