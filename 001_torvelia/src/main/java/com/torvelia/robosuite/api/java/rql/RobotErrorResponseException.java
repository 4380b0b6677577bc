/*
 * Exception carrying the RobotErrorResponse a robot produced, with a message built from that
 * response's string form.
 */
package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotErrorResponse;

import java.util.List;

/**
 * An exception for when the robot generates an error response
 */

public class RobotErrorResponseException extends RQLResponseException {

    /**
     * A null response still yields a message here, ending in the text null; the superclass
     * constructor then rejects it with NullPointerException.
     */
    private static String errorMessage(RobotErrorResponse robotErrorResponse) {
        return "The robot generated the following error: "+robotErrorResponse;
    }

    public RobotErrorResponseException(RobotErrorResponse robotErrorResponse) {
        super(errorMessage(robotErrorResponse), robotErrorResponse);
    }

    public RobotErrorResponseException(RobotErrorResponse robotErrorResponse, RQLRequest request, List<RQLResponse> responses) {
        super(errorMessage(robotErrorResponse), robotErrorResponse, request, responses);
    }

    /**
     * The cast holds because both constructors accept only a RobotErrorResponse.
     */
    public RobotErrorResponse getRobotErrorResponse() {
        return (RobotErrorResponse)getRQLResponse();
    }

}
