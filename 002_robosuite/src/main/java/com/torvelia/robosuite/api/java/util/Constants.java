package com.torvelia.robosuite.api.java.util;

/**
 * Defines Constants used accross this entire package.
 */
public final class Constants {
	
	/**
	 * The two bracketed values are error codes; the two constants below are plain message texts.
	 */
	public static final String CANNOT_CREATE_SESSION_ERROR_CODE = "[CannotCreateSession]";
	
	public static final String UNKNOWN_SESSION_ID_ERROR_CODE = "[UnknownSessionID]";
	
	public static final String SERVER_BUSY_ERROR_MESSAGE = "Server busy.";
	
	public static final String SERVER_IS_SHUTTING_DOWN = "RoboServer is shutting down.";

	/**
	 * Protects this class from instantiation.
	 */
	private Constants() {
		// no-op 
	}
}
