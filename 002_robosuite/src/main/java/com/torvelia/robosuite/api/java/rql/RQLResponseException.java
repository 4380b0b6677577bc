/*
 * Carries the RQLResponse that triggered a failure, optionally together with the request and the
 * full response list, as an RQLException.
 */
package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;

import java.util.List;

public class RQLResponseException extends RQLException {

    private final RQLResponse _response;

    public RQLResponseException(String message, RQLResponse response) {
        super(message);
        // The response is required, so getRQLResponse never returns null. The check can only run
        // after the mandatory super call.
        if (response == null) {
            throw new NullPointerException();
        }
        _response = response;
    }

    public RQLResponseException(String message, RQLResponse response,
            RQLRequest request, List responses) {
        super(message, request, responses);
        if (response == null) {
            throw new NullPointerException();
        }
        _response = response;
    }

    public RQLResponse getRQLResponse() {
        return _response;
    }

}
