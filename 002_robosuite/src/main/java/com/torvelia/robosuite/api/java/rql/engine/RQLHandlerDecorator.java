package com.torvelia.robosuite.api.java.rql.engine;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;

/**
 * Decorator for RQLHandler objects to simplify the writing of wrapper handler
 * classes.
 * 
 */
public class RQLHandlerDecorator implements ResponseFilteringRQLHandler {
	/** Wrapped handler. */
	private final RQLHandler _decorated;

	/**
	 * Create a new RQLHandlerDecorator. Sub-classes should call this
	 * constructor.
	 * 
	 * @param decorated The RQLHandler instance to decorate.
	 */
	public RQLHandlerDecorator(RQLHandler decorated) {
		// decorated must not be null, because every callback delegates to it without a check.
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

	/**
	 * Filtering is delegated only when the wrapped handler supports it; otherwise nothing is
	 * filtered. This lets any decorator act as a ResponseFilteringRQLHandler.
	 */
	public boolean filterResponse(RQLResponse response) {
		if (!(_decorated instanceof ResponseFilteringRQLHandler)) return false;
		
		return ((ResponseFilteringRQLHandler)_decorated).filterResponse(response);
	}

	/**
	 * Get the wrapped RQLHandler.
	 * 
	 * @return RQLHandler.
	 */
	public final RQLHandler getDecorated() {
		return _decorated;
	}
}
