/*
 * Signals a failure at the RQL protocol level as an RQLException subtype. Each constructor
 * forwards its message, cause, request and response list unchanged to the matching RQLException
 * constructor, and the class adds no state of its own.
 */
package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;

import java.util.List;

public class RQLProtocolException extends RQLException {

    public RQLProtocolException(Throwable cause) {
        super(cause);
    }

    public RQLProtocolException(String message) {
        super(message);
    }

    public RQLProtocolException(String message, Throwable cause) {
        super(message, cause);
    }

    public RQLProtocolException(String message, Throwable cause,
            RQLRequest request, List responses) {
        super(message, cause, request, responses);
    }

    public RQLProtocolException(String message, RQLRequest request,
            List responses) {
        super(message, request, responses);
    }

}
