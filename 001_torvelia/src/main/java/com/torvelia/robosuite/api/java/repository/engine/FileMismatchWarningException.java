/*
 * Checked exception that carries a byte array along with its message, so a caller who catches it
 * can still use those bytes.
 */
package com.torvelia.robosuite.api.java.repository.engine;

public class FileMismatchWarningException extends Exception {

	private static final long serialVersionUID = -5749088579726001316L;

	private byte[] _bytes;

	public FileMismatchWarningException(byte[] bytes,String message, Throwable cause) {
		super(message, cause);
		this._bytes = bytes;
	}

	public FileMismatchWarningException(byte[] bytes,String message) {
		this(bytes,message,null);
	}

	public FileMismatchWarningException(byte[] bytes,Throwable cause) {
		// A null cause gives a null message instead of failing on getMessage.
		this(bytes,cause==null?null:cause.getMessage(),cause);
	}

	public byte[] getBytes() {
		return _bytes;
	}

}
