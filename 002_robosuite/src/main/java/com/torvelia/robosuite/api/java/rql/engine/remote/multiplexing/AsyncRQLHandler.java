/*
 * Callback a session uses in place of its response queue: responses, an error before closing, and
 * the close itself are pushed to it.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;

/**
 * AsyncRQLHandler
 */
abstract class AsyncRQLHandler {
    abstract void handleResponse(RQLResponse rqlResponse);
    abstract void handleError(RQLException e);
    abstract void close();
}
