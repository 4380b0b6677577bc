package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;

import java.util.List;

/**
 * A thrown when a particular RQL response is unexpected
 */
public class RQLResponseException extends RQLException {

    private final RQLResponse _response;

    /**
     * Create a response exception with a particular RQL response
     * @param response The RQL response
     */
    public RQLResponseException(String message, RQLResponse response) {
        // The null check runs after the parent constructor, so a null response raises
        // NullPointerException and getRQLResponse never returns null. Subclass casts of it
        // therefore never see null.
        super(message);
        if (response == null) {
            throw new NullPointerException();
        }
        _response = response;
    }

    /**
     * Create a response exception with a particular RQL response
     * @param response The RQL response
     */
    public RQLResponseException(String message, RQLResponse response, RQLRequest request, List<RQLResponse> responses) {
        // Same null rule as above; the request and response list are handed to the parent.
        super(message, request, responses);
        if (response == null) {
            throw new NullPointerException();
        }
        _response = response;
    }

    /**
     * The underlying RQL response provoking this exception
     * @return An RQLResponse instance
     */
    public RQLResponse getRQLResponse() {
        return _response;
    }

}
