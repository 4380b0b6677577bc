package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;

import java.util.List;

/**
 * <p>
 * Thrown when there are exceptional problems encountered during the processing
 * of Robotic Query Language messages.
 * </p>
 * 
 */
public class RQLProtocolException extends RQLException
{
	/**
	 * <p>
	 * Constructs an RQLProtocolException.
	 * </p>
	 * 
	 * @param cause
	 * <p>
	 * The throwable that caused this exception
	 * </p>
	 */
	public RQLProtocolException(Throwable cause)
	{
		// The message is taken from the cause, or is null when the cause is null.
		super(cause);
	}

	/**
	 * <p>
	 * Constructs an RQLProtocolException.
	 * </p>
	 * 
	 * @param message
	 * <p>
	 * The error message
	 * </p>
	 */
	public RQLProtocolException(String message)
	{
		super(message);
	}

	/**
	 * <p>
	 * Constructs an RQLProtocolException.
	 * </p>
	 * 
	 * @param message
	 * <p>
	 * The error message
	 * </p>
	 * 
	 * @param cause
	 * <p>
	 * The throwable that caused this exception
	 * </p>
	 */
	public RQLProtocolException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * <p>
	 * Creates a Robotic Query Language exception
	 * </p>
	 *
	 * @param message
	 * <p>
	 * The message describing the specific exception being thrown
	 * </p>
	 *
	 * @param cause
	 * <p>
	 * The throwable that caused this exception
	 * </p>
	 *
	 * @param request
	 * <p>
	 * The request that caused this error
	 * </p>
	 *
	 * @param responses
	 * <p>
	 * The list of responses when this error occured
	 * </p>
	 */
	public RQLProtocolException(String message, Throwable cause, RQLRequest request, List<RQLResponse> responses)
	{
		// Request and responses are fixed here. A null responses list throws NullPointerException,
		// and any later initRQLConstructs call throws IllegalStateException.
		super(message, cause, request, responses);
	}

	/**
	 * <p>
	 * Initializes the Robotic Query Language exception.
	 * </p>
	 *
	 * @param message
	 * <p>
	 * The message describing the specific exception being thrown
	 * </p>
	 *
	 * @param request
	 * <p>
	 * The request that caused this error
	 * </p>
	 *
	 * @param responses
	 * <p>
	 * The list of responses when this error occured
	 * </p>
	 */
	public RQLProtocolException(String message, RQLRequest request, List<RQLResponse> responses)
	{
		// Same rule: responses must be non-null, and request and responses cannot be set again
		// afterwards.
		super(message, request, responses);
	}
}
