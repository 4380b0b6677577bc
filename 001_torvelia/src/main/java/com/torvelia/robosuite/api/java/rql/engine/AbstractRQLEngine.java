package com.torvelia.robosuite.api.java.rql.engine;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply only requestHandle; collecting, filtering and closing are fixed here.
 */
public abstract class AbstractRQLEngine implements RQLEngine {

    /**
     * Implementation for executing requests, which uses {@link #requestHandle(RQLRequest, RQLHandler)}
     * to make the request.  That method's implementation must be provided by subclasses.
     * Responses that a <code>ResponseFilteringRQLHandler</code> filters are not included in the
     * returned list of <code>RQLResponse</code> objects.
     */
    public final List<RQLResponse> request(RQLRequest request, RQLHandler handler) throws RQLException {
        RQLRequestHandle requestHandle = requestHandle(request, handler);
        // The handle is closed in the finally block even when reading a response throws, so each
        // handle is released exactly once.
        try {
            List<RQLResponse> responses = new ArrayList<RQLResponse>();
            while (requestHandle.hasNextRQLResponse()) {
                RQLResponse response = requestHandle.nextRQLResponse();
                // Filtering applies only when the handler implements ResponseFilteringRQLHandler;
                // any other handler gets every response back.
                if (handler instanceof ResponseFilteringRQLHandler
                        && ((ResponseFilteringRQLHandler)handler).filterResponse(response)) {
                    continue;
                }
                responses.add(response);
            }
            return responses;
        }
        finally {
            requestHandle.close();
        }
    }
    
    public abstract RQLRequestHandle requestHandle(RQLRequest request, RQLHandler handler) throws RQLException; 

}
