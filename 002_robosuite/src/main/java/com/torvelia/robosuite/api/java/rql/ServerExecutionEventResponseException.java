package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.ServerExecutionEventResponse;

import java.util.List;

/**
 *  Exception representing a {@link com.torvelia.robosuite.api.java.rql.construct.ServerExecutionEventResponse}.
 */
public class ServerExecutionEventResponseException extends RQLResponseException {

    /**
     *  Creates an exception with the specified parameters.
     */
    public ServerExecutionEventResponseException(final String inMessage,
                                                 final ServerExecutionEventResponse aExecutionEventResponse) {
        super(inMessage, aExecutionEventResponse);
    }


    /**
     *  Creates an exception with the specified parameters.
     * @param inMessage a message describing the exception.
     * @param aExecutionEventResponse a ServerExecutionEventResponse.
     * @param aLastRequest the request sent to cause the server error.
     * @param aResponsesSinceLastRequest a possibly empty list of responses received since sending the
     * request which caused the server error.
     */
    public ServerExecutionEventResponseException(final String inMessage,
                                                 final ServerExecutionEventResponse aExecutionEventResponse,
                                                 final RQLRequest aLastRequest,
                                                 final List aResponsesSinceLastRequest) {
        super(inMessage, aExecutionEventResponse, aLastRequest, aResponsesSinceLastRequest);
    }


    /**
     *  Gets the exceptions ServerExecutionEventResponse.
     */
    public ServerExecutionEventResponse getServerExecutionEventResponse() {
        return (ServerExecutionEventResponse) getRQLResponse();
    }
}
