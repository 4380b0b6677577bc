package com.torvelia.robosuite.api.java.rql.io;

import com.torvelia.robosuite.api.java.rql.RQLProtocolException;

/**
 * An exception that indicates a serious problem with the format of an RQL Message being serialized
 * or unserialized.
 */
public class RQLMessageFormatException extends RQLProtocolException {
	/**
	 * Constructs a new RQLMessageFormatException with the specified detail message.
	 * 
	 * @param message
	 *            the detail message
	 */
	public RQLMessageFormatException(String message) {
		super(message);
	}

	/**
	 * Constructs a new RQLMessageFormatException with the specified cause.
	 * 
	 * @param cause
	 *            the cause (which is saved for later retrieval by the <code>getCause()</code>
	 *            method). (A <tt>null</tt> value is permitted, and indicates that the cause is
	 *            nonexistent or unknown.)
	 */
	public RQLMessageFormatException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs a new RQLMessageFormatException with the specified detail message and cause.
	 * 
	 * @param message
	 *            the detail message
	 * @param cause
	 *            the cause (which is saved for later retrieval by the <code>getCause()</code>
	 *            method). (A <tt>null</tt> value is permitted, and indicates that the cause is
	 *            nonexistent or unknown.)
	 */
	public RQLMessageFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
