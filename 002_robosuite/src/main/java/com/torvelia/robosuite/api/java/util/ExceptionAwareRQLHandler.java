package com.torvelia.robosuite.api.java.util;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.rql.engine.RQLHandler;

/**
 * A default implementation of {@link com.torvelia.robosuite.api.java.rql.engine.RQLHandler}
 * that immediately re-throws anything handed to it, thus propagating any
 * exceptions or fatal prtocol problems back up the requesting thread.
 */
public class ExceptionAwareRQLHandler implements RQLHandler {

	/**
	 * The default one and only instance of this constant {@link ExceptionAwareRQLHandler}.
	 */
	public static final ExceptionAwareRQLHandler INSTANCE = new ExceptionAwareRQLHandler();
	
	/** Re-throws the given <code>RQLException</code>. */
	public void handleError(RQLException problem) throws RQLException {
		// Rethrowing the same instance keeps its original stack trace, and the error surfaces in
		// whoever invoked the handler.
		throw problem;
	}

	/** Ignores the given <code>RQLResponse</code>. */
	public void handleResponse(RQLResponse response) throws RQLException {
		// no-op
	}

	/** Re-throws the given <code>RQLException</code>. */
	public void handleFatal(RQLException problem) throws RQLException {
		// Fatal problems propagate exactly like ordinary errors.
		throw problem;		
	}
	
	/**
	 * Protected to allow extending this class.
	 */
	protected ExceptionAwareRQLHandler() {
		// no-op
	}
}
