package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.ServerExecutionEventResponse;

import java.util.List;

/**
 *  Exception associated with an Execution Event response indicating that the robot failed.
 */
public class RobotFailedException extends ServerExecutionEventResponseException {

    private static String errorMessage(ServerExecutionEventResponse inExecutionEventResponse) {
        return "The robot with execution id " + inExecutionEventResponse.getExecutionId() + " failed.";
    }


    /**
     *  Creates an exception using the specified parameters.
     */
    public RobotFailedException(ServerExecutionEventResponse inExecutionEventResponse) {
        super(errorMessage(inExecutionEventResponse), inExecutionEventResponse);
    }

    /**
     *  Creates an exception using the specified parameters.
     * @param aExecutionEventResponse a response representing a status event for a robot.
     * @param aLastRequest the request sent to cause the server error.
     * @param aResponsesSinceLastRequest a possibly empty list of responses received since sending the
     * request which caused the server error.
     */
    public RobotFailedException(final ServerExecutionEventResponse aExecutionEventResponse,
                                final RQLRequest aLastRequest,
                                final List aResponsesSinceLastRequest) {
        super(errorMessage(aExecutionEventResponse), aExecutionEventResponse, aLastRequest, aResponsesSinceLastRequest);
    }
}
