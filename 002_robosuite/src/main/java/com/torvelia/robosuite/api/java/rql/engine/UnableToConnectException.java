/*
 * Signals a failed connection to an RQL endpoint; each constructor passes its message and cause
 * unchanged to RQLProtocolException.
 */
package com.torvelia.robosuite.api.java.rql.engine;

import com.torvelia.robosuite.api.java.rql.RQLProtocolException;

/**
 * Exception thrown when connecting to an RQL endpoint fails.
 * 
 */
public class UnableToConnectException extends RQLProtocolException {
	public UnableToConnectException(Throwable cause) {
		super(cause);
	}

	public UnableToConnectException(String message) {
		super(message);
	}

	public UnableToConnectException(String message, Throwable cause) {
		super(message, cause);
	}
}
