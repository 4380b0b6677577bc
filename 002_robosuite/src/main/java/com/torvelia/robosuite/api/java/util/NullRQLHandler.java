package com.torvelia.robosuite.api.java.util;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.rql.engine.RQLHandler;

/**
 * A <code>NullRQLHandler</code> is an implementation of
 * {@link RQLHandler} which basically ignores
 * everything that is passed to it, and does absolutely nothing.
 */
public final class NullRQLHandler implements RQLHandler {
	
	/**
	 * The singleton instance of this <code>NullRQLHandler</code>.
	 */
	public static final NullRQLHandler INSTANCE = new NullRQLHandler();

	/**
	 * Private constructor for prevention of instantiation of this
	 * null handler.
	 */
	private NullRQLHandler() {
		// no-op
	}

	/**
	 * A null implementation of
	 * {@link RQLHandler#handleError(RQLException)} that can discard any
	 * error that it is passed.
	 */
	public void handleError(RQLException problem) {
		// no-op
	}
	
	/**
	 * A null implemenation of
	 * {@link RQLHandler#handleFatal(RQLException)} that can potentially
	 * discard <em>seriously bad</em> RQL errors.
	 */
	public void handleFatal(RQLException problem) {
		// no-op
	}
	
	/**
	 * A null implementation of
	 * {@link RQLHandler#handleResponse(RQLResponse)} that discards
	 * every response it is passed.
	 *
	 * @param response The received <code>Response</code>.
	 */
	public void handleResponse(RQLResponse response) {
		// no-op
	}
}
