package com.torvelia.robosuite.api.java.rql.engine;

/**
 * Exception thrown when the JDK version is determined to be incompatible with
 * the Kapow API.
 * 
 */
public class IncompatibleJavaVersionError extends Error {
	/**
	 * This is an Error rather than an exception, so ordinary catch (Exception) blocks do not
	 * intercept it.
	 */
	public IncompatibleJavaVersionError(String message) {
		super(message);
	}
}
