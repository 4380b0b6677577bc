/*
 * Wraps another handler and forwards every callback to it unchanged, so a subclass can override
 * single methods and still delegate the rest.
 */
package com.torvelia.robosuite.api.java.rql.engine;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;

public class RQLHandlerDecorator implements ResponseFilteringRQLHandler {

    private final RQLHandler _decorated;
    
    public RQLHandlerDecorator(RQLHandler decorated) {
        // A null argument is not checked here.
        _decorated = decorated;
    }

    public void handleError(RQLException e) throws RQLException {
        _decorated.handleError(e);
    }

    public void handleFatal(RQLException e) throws RQLException {
        _decorated.handleFatal(e);
    }

    public void handleResponse(RQLResponse response) throws RQLException {
        _decorated.handleResponse(response);
    }

    public boolean filterResponse(RQLResponse response) {
        // Filtering is delegated only when the wrapped handler can filter; otherwise nothing is
        // filtered and false is returned.
        if (!(_decorated instanceof ResponseFilteringRQLHandler)) {
            return false;
        }
        else {
            return ((ResponseFilteringRQLHandler) _decorated).filterResponse(response);
        }
    }
    
    public final RQLHandler getDecorated() {
        return _decorated;
    }

}
