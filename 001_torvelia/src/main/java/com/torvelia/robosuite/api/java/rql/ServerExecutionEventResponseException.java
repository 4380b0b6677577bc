/*
 * Base exception for ServerExecutionEventResponse cases: it passes the caller's message and
 * response, and optionally the request and all responses, to RQLResponseException, and exposes the
 * response under its specific type.
 */
package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.rql.construct.ServerExecutionEventResponse;

import java.util.List;

public class ServerExecutionEventResponseException extends RQLResponseException {

    public ServerExecutionEventResponseException(String message, ServerExecutionEventResponse response) {
        super(message, response);
    }

    public ServerExecutionEventResponseException(String message, ServerExecutionEventResponse response, RQLRequest request, List<RQLResponse> responses) {
        super(message, response, request, responses);
    }

    /**
     * The cast holds since every constructor takes a ServerExecutionEventResponse, and the value
     * is never null because the superclass rejects null.
     */
    public ServerExecutionEventResponse getServerExecutionEventResponse() {
        return (ServerExecutionEventResponse)getRQLResponse();
    }


}
