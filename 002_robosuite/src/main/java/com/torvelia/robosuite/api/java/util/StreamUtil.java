package com.torvelia.robosuite.api.java.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility methods for working with streams.
 */
public final class StreamUtil {

	/**
	 * Copies everything from the input stream to the output stream, until the end of the input
	 * stream. Neither stream is closed.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		in.transferTo(out);
		out.flush();
	}

	/**
	 * Reads the input stream to its end and closes it.
	 *
	 * @return the bytes read.
	 */
	public static ByteArrayOutputStream readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copyStream(in, out);
		} finally {
			in.close();
		}
		return out;
	}

	// non-instantiable
	private StreamUtil() {
		// no-op
	}
}
