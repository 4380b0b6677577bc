/*
 * Exception raised with a ServerExecutionEventResponse, whose message states that the robot with
 * that event's execution id was stopped.
 */
package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.rql.construct.ServerExecutionEventResponse;

import java.util.List;

public class RobotStoppedException extends ServerExecutionEventResponseException {

    /**
     * Calls getExecutionId on the response, so a null response fails here with
     * NullPointerException before the superclass null check is reached.
     */
    private static String errorMessage(ServerExecutionEventResponse response) {
        return "The robot with execution id "+response.getExecutionId()+" was stopped.";
    }

    public RobotStoppedException(ServerExecutionEventResponse response) {
        super(errorMessage(response), response);
    }

    public RobotStoppedException(ServerExecutionEventResponse response, RQLRequest request, List<RQLResponse> responses) {
        super(errorMessage(response), response, request, responses);
    }

}
