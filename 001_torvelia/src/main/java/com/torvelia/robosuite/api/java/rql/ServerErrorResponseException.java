/*
 * Exception wrapping a ServerErrorResponse, with a message that appends the response's string form
 * to a fixed prefix.
 */
package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.rql.construct.ServerErrorResponse;

import java.util.List;

/**
 * An exception for when a server response is an error response.
 */

public class ServerErrorResponseException extends RQLResponseException {

    /**
     * A null response becomes the text null in the message; the superclass constructor then throws
     * NullPointerException.
     */
    private static String errorMessage(ServerErrorResponse serverErrorResponse) {
        return "RoboServer reported the following error: "+serverErrorResponse;
    }

    public ServerErrorResponseException(ServerErrorResponse serverErrorResponse) {
        super(errorMessage(serverErrorResponse), serverErrorResponse);
    }

    public ServerErrorResponseException(ServerErrorResponse serverErrorResponse, RQLRequest request, List<RQLResponse> responses) {
        super(errorMessage(serverErrorResponse), serverErrorResponse, request, responses);
    }

    /**
     * The cast holds because both constructors accept only a ServerErrorResponse.
     */
    public ServerErrorResponse getServerErrorResponse() {
        return (ServerErrorResponse)getRQLResponse();
    }

}
