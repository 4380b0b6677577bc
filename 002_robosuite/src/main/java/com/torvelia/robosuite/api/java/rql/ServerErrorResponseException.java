package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.ServerErrorResponse;

import java.util.List;

/**
 * An exception representing a {@link ServerErrorResponse}.
 * Use {@link #getServerErrorResponse()} to get the actual ServerErrorResponse object.
 */
public class ServerErrorResponseException extends RQLResponseException {

    private static String errorMessage(ServerErrorResponse serverErrorResponse) {
        return "RoboServer reported the following error: " + serverErrorResponse;
    }


    /**
     *  Creates an instance using the specified parameters.
     */
    public ServerErrorResponseException(ServerErrorResponse serverErrorResponse) {
        super(errorMessage(serverErrorResponse), serverErrorResponse);
    }


    /**
     *  Creates an instance using the specified parameters.
     *
     * @param  aServerErrorResponse a response representing a server error.
     * @param  aLastRequest         the request sent to cause the server error.
     * @param  aResponsesSinceLastRequest
     *                              a possibly empty list of responses received since sending the
     *                              request which caused the server error.
     */
    public ServerErrorResponseException(final ServerErrorResponse aServerErrorResponse,
                                        final RQLRequest aLastRequest,
                                        final List aResponsesSinceLastRequest) {
        super(errorMessage(aServerErrorResponse), aServerErrorResponse, aLastRequest, aResponsesSinceLastRequest);
    }

    /**
     * Gets the server error response object that caused this error.
     */
    public ServerErrorResponse getServerErrorResponse() {
        return (ServerErrorResponse) getRQLResponse();
    }

}
