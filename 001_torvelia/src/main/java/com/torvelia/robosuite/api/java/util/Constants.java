/*
 * String constants shared across the API: bracketed error codes, server-state messages and two
 * robot error codes, held in a class that cannot be instantiated.
 */
package com.torvelia.robosuite.api.java.util;

public final class Constants
{
    public static final String
    		CANNOT_CREATE_SESSION_ERROR_CODE = "[CannotCreateSession]",
    		UNKNOWN_SESSION_ID_ERROR_CODE    = "[UnknownSessionID]",
    		SERVER_BUSY_ERROR_MESSAGE        = "Server busy.",
    		SERVER_IS_SHUTTING_DOWN          = "RoboServer is shutting down.",
    		ROBOT_ERROR_INVALID_INPUT_CODE   = "INVALID_INPUT",
    		ROBOT_ERROR_GENERIC_CODE         = "GENERIC"
    		;

    private Constants() {}
}
