package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.ServerExecutionEventResponse;

import java.util.List;

/**
 *  Exception associated with an Execution Event response indicating that the robot was stopped.
 */
public class RobotStoppedException extends ServerExecutionEventResponseException {

    private static String errorMessage(ServerExecutionEventResponse inExecutionEventResponse) {
        return "The robot with execution id " + inExecutionEventResponse.getExecutionId() + " was stopped.";
    }


    /**
     *  Creates an exception using the specified parameters.
     */
    public RobotStoppedException(ServerExecutionEventResponse inExecutionEventResponse) {
        super(errorMessage(inExecutionEventResponse), inExecutionEventResponse);
    }

    /**
     *  Creates an exception using the specified parameters.
     */
    public RobotStoppedException(final ServerExecutionEventResponse aExecutionEventResponse,
                                 final RQLRequest aLastRequest,
                                 final List aResponsesSinceLastRequest) {
        super(errorMessage(aExecutionEventResponse), aExecutionEventResponse, aLastRequest, aResponsesSinceLastRequest);
    }
}
