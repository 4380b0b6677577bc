/*
 * Wraps another handler, forwards each call to it, and keeps each response it did not filter in a
 * list. When the wrapped handler throws an RQLException that has no request yet, the request and
 * the responses collected so far are attached before it is rethrown. A null wrapped handler is
 * replaced by NullRQLHandler.INSTANCE.
 */
package com.torvelia.robosuite.api.java.rql.engine;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.util.NullRQLHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of RQLHandler that collects the responses into a list.
 * 
 */
public class ResponseCollectingRQLHandler
	implements ResponseFilteringRQLHandler, Serializable {
	private final RQLHandler _wrappedHandler;
	private final RQLRequest _request;
	/**
	 * The same list is returned by getRQLResponses and attached to exceptions.
	 */
	private final List _responses = new ArrayList();

	public ResponseCollectingRQLHandler(
		RQLRequest request,
		RQLHandler wrappedHandler) {
		_request = request;
		_wrappedHandler =
			wrappedHandler != null ? wrappedHandler : NullRQLHandler.INSTANCE;
	}

	public void handleError(RQLException error) throws RQLException {
		try {
			// A lost connection discards the earlier responses, so an exception raised from here
			// carries an empty list.
			if (error instanceof ConnectionLostException) {
				_responses.clear();
			}
			_wrappedHandler.handleError(error);
		} catch (RQLException e) {
			// An exception that already holds a request, for example from a nested collector,
			// keeps it unchanged.
			if (e.getRQLRequest() == null) {
				e.initRQLConstructs(_request, _responses);
			}
			throw e;
		}
	}

	public void handleFatal(RQLException error) throws RQLException {
		try {
			_wrappedHandler.handleFatal(error);
		} catch (RQLException e) {
			if (e.getRQLRequest() == null) {
				e.initRQLConstructs(_request, _responses);
			}
			throw e;
		}
	}

	public void handleResponse(RQLResponse response) throws RQLException {
		try {
			// Runs before the add, so a response the wrapped handler rejects by throwing is not in
			// the list attached to that exception.
			_wrappedHandler.handleResponse(response);
		} catch (RQLException e) {
			if (e.getRQLRequest() == null) {
				e.initRQLConstructs(_request, _responses);
			}
			throw e;
		}
		
		// Filtering is decided only by the wrapped handler; if it does not filter, every response
		// is kept.
		if (!filterResponse(response)) {
			_responses.add(response);
		}
	}

	public boolean filterResponse(RQLResponse response) {
		if (_wrappedHandler instanceof ResponseFilteringRQLHandler) {
			ResponseFilteringRQLHandler wrappedFilteringHandler =
				(ResponseFilteringRQLHandler)_wrappedHandler;
			
			return wrappedFilteringHandler.filterResponse(response);
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the live list, so later responses and a lost-connection clear show up in it.
	 */
	public List getRQLResponses() {
		return _responses;
	}
}
