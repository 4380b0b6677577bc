/*
 * Reports a robot error response as an RQLResponseException whose message embeds the response's
 * string form, and gives the response back with its concrete type.
 */
package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RobotErrorResponse;

import java.util.List;

public class RobotErrorResponseException extends RQLResponseException {

    /**
     * Static so it can build the message inside the super call. A null response yields a message
     * ending in "null", and the superclass then throws NullPointerException.
     */
    private static String errorMessage(RobotErrorResponse obj) {
        return "The robot generated the following error: " + obj;
    }

    public RobotErrorResponseException(RobotErrorResponse robotErrorResponse) {
        super(errorMessage(robotErrorResponse), robotErrorResponse);
    }

    public RobotErrorResponseException(RobotErrorResponse robotErrorResponse,
            RQLRequest request, List responses) {
        super(errorMessage(robotErrorResponse), robotErrorResponse, request,
                responses);
    }

    /**
     * The stored response is the RobotErrorResponse passed to the constructor, which is what makes
     * this downcast hold.
     */
    public RobotErrorResponse getRobotErrorResponse() {
        return (RobotErrorResponse) getRQLResponse();
    }

}
