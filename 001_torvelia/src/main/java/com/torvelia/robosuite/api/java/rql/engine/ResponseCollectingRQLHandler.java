/*
 * Passes each callback to a wrapped handler while recording the unfiltered responses for one
 * request. Any RQLException the wrapped handler throws gets that request and the responses
 * gathered so far attached to it.
 */
package com.torvelia.robosuite.api.java.rql.engine;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.util.NullRQLHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ResponseCollectingRQLHandler implements ResponseFilteringRQLHandler, Serializable {

    private final RQLHandler _wrappedHandler;
    private final RQLRequest _request;
    private final List<RQLResponse> _responses = new ArrayList<RQLResponse>();

    public ResponseCollectingRQLHandler(RQLRequest request, RQLHandler wrappedHandler) {
        _request = request;
        // A null handler is replaced by NullRQLHandler.INSTANCE, so the callbacks below can
        // delegate without null checks.
        _wrappedHandler = wrappedHandler == null ? NullRQLHandler.INSTANCE : wrappedHandler;
    }

    public void handleError(RQLException e) throws RQLException {
        try {
            // After a lost connection, the responses gathered so far are discarded before the
            // wrapped handler sees the error.
            if (e instanceof ConnectionLostException) {
                _responses.clear();
            }
            _wrappedHandler.handleError(e);
        }
        catch (RQLException e2) {
            // Context is attached only when absent, so an exception that already carries a request
            // keeps it.
            if (e2.getRQLRequest() == null) {
                e2.initRQLConstructs(_request, _responses);
            }
            throw e2;
        }
    }

    public void handleFatal(RQLException e) throws RQLException {
        try {
            _wrappedHandler.handleFatal(e);
        }
        catch (RQLException e2) {
            if (e2.getRQLRequest() == null) {
                e2.initRQLConstructs(_request, _responses);
            }
            throw e2;
        }
    }

    public void handleResponse(RQLResponse response) throws RQLException {
        try {
            // The wrapped handler runs first; if it throws, the response is not recorded.
            _wrappedHandler.handleResponse(response);
        }
        catch (RQLException e) {
            if (e.getRQLRequest() == null) {
                e.initRQLConstructs(_request, _responses);
            } 
            throw e;
        }
        
        // Only add it to the list if the wrapped handler (if applicable)
        // didn't indicate that the response should be filtered.
        if (!filterResponse(response)) {
            _responses.add(response);
        }
    }

    public boolean filterResponse(RQLResponse response) {
        if (_wrappedHandler instanceof ResponseFilteringRQLHandler) {
            ResponseFilteringRQLHandler wrappedFilteringHandler =
                (ResponseFilteringRQLHandler)_wrappedHandler;
            return wrappedFilteringHandler.filterResponse(response);
        }
        else {
            return false;
        }
    }
    
    /**
     * Returns the live internal list, not a copy, so later callbacks keep changing it.
     */
    public List getRQLResponses() {
        return _responses;
    }

}
