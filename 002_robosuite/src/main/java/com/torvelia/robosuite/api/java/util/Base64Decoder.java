package com.torvelia.robosuite.api.java.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;

/**
 * Utility method for decoding base-64 data.
 */
public final class Base64Decoder {

	private static final int _PADDING = -1;

	private static final char _BASE_64_PADDING = '=';

	/**
	 * Reads groups of four non-whitespace characters and writes up to three bytes per group.
	 * Decoding stops when ready() is false, or at end of stream before a group's first character.
	 * The output is flushed even if decoding throws.
	 */
	public static void decode(Reader base64EncodedDataSource, OutputStream decodedDataDest) throws IOException {

		try {
			int c = -1;
			int c0, c1, c2, c3;
			char ch;
			while (base64EncodedDataSource.ready()) {
				// first, read a non-whitespace character...
				do {
					c = base64EncodedDataSource.read();
					if (c == -1)
						return;
					ch = (char) c;
				} while (Character.isWhitespace(ch));

				// decode it
				c0 = decodeCharacter(ch);

				// read and decode another 3 non-whitespace characters...
				do {
					ch = (char) base64EncodedDataSource.read();
				} while (Character.isWhitespace(ch));
				c1 = decodeCharacter(ch);

				do {
					ch = (char) base64EncodedDataSource.read();
				} while (Character.isWhitespace(ch));
				c2 = decodeCharacter(ch);

				do {
					ch = (char) base64EncodedDataSource.read();
				} while (Character.isWhitespace(ch));
				c3 = decodeCharacter(ch);

				// handle padding
				if (c2 == _PADDING) {
					// There were 2 padding characters, so there should be one
					// remaining byte of data...
					int x = (c0 << 18) | (c1 << 12);
					// For example, "QQ==" gives c0 = c1 = 16, so x = 4194304 | 65536 = 4259840,
					// and x >> 16 = 65, a single byte 'A'.
					decodedDataDest.write((int) ((x >> 16) & 0xFF));
				} else if (c3 == _PADDING) {
					// There was 1 padding character, so there should be two
					// remaining bytes of data...
					int x = (c0 << 18) | (c1 << 12) | (c2 << 6);
					decodedDataDest.write((int) ((x >> 16) & 0xFF));
					decodedDataDest.write((int) ((x >> 8) & 0xFF));
				} else {
					// no padding characters, so there should be three bytes of
					// data remaining...
					int x = (c0 << 18) | (c1 << 12) | (c2 << 6) | c3;
					decodedDataDest.write((int) ((x >> 16) & 0xFF));
					decodedDataDest.write((int) ((x >> 8) & 0xFF));
					decodedDataDest.write((int) (x & 0xFF));
				}
			}

		} finally {
			decodedDataDest.flush();
		}
	}

	/**
	 * A StringReader raises no IOException here, but illegal characters still propagate as
	 * IllegalArgumentException.
	 */
	public static byte[] decode(String base64EncodedData) {

		StringReader in = new StringReader(base64EncodedData);
		// Four characters carry at most three bytes, so 8 characters give an initial capacity of
		// 6.
		double size = base64EncodedData.length() * 3.0 / 4;
		ByteArrayOutputStream out = new ByteArrayOutputStream((int) size);

		try {
			decode(in, out);
		} catch (IOException e) {
			// Do nothing -- this should never occur.
		}

		return out.toByteArray();

	}

	/**
	 * A-Z map to 0-25, a-z to 26-51 and 0-9 to 52-61; '+' maps to 62, '/' to 63 and '=' to
	 * _PADDING. Any other character throws.
	 */
	private static int decodeCharacter(char c) {
		switch (c) {
			case _BASE_64_PADDING:
				return _PADDING;
			case '+':
				return 62;
			case '/':
				return 63;
			default:
				if (c >= 'A' && c <= 'Z')
					return (c - 'A');
				if (c >= 'a' && c <= 'z')
					return (c - 'a' + 26);
				if (c >= '0' && c <= '9')
					return (c - '0' + 52);
		}
		throw new IllegalArgumentException("Illegal base 64 character: " + c);
	}

	// non-instantiable
	private Base64Decoder() {
		// no-op
	}
}
