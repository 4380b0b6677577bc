package com.torvelia.robosuite.api.java.rql.engine.hotstandby;

import com.torvelia.robosuite.api.java.rql.RQLException;

/**
 * Signals that there is no available capacity on a RQLEngine to accept a new request.
 *
 */
public class CapacityExceededException extends RQLException {

	/**
	 * Carries only a message; no cause is attached.
	 */
	public CapacityExceededException(String message) {
		super(message);
	}
}
