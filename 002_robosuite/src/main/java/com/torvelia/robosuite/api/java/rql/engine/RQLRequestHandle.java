package com.torvelia.robosuite.api.java.rql.engine;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;

/**
 * Responses are passed through the handler as they are read, so handler exceptions surface from
 * nextRQLResponse. Callers must call close when done, even after a failure, as
 * AbstractRQLEngine.request does in its finally block.
 */
public interface RQLRequestHandle {
	/**
	 * Get the RQLRequest.
	 * 
	 * @return RQLRequest. Never <tt>null</tt>.
	 */
	public RQLRequest getRQLRequest();

	/**
	 * Get the RQLHandler.
	 * 
	 * @return RQLHandler. Never <tt>null</tt>.
	 */
	public RQLHandler getRQLHandler();

	/**
	 * Indicates whether more RQL responses are available from the RQL engine.
	 * This method will block if not enough RQL responses have been read to
	 * determine whether or not more RQL responses are available.
	 * 
	 * @return Boolean.
	 */
	public boolean hasNextRQLResponse();

	/**
	 * Read the next RQL response from the RQL engine. This message handles
	 * sending the response through the RQLHandler. If no responses are
	 * available, this method may block until responses become available. Only
	 * if no more responses are available from the RQL engine will this call
	 * raise an exception.
	 * 
	 * @return RQLResponse. Never <tt>null</tt>.
	 * @throws RQLException If an exception occurs while reading the response.
	 *             This includes when a response is read recognized and the
	 *             <tt>handleResponse</tt> of the RQLHandler for this
	 *             RQLRequestHandle raises an error.
	 */
	public RQLResponse nextRQLResponse() throws RQLException;

	/**
	 * Close this object, sending any messages required by the RQL engine.
	 */
	public void close();
}
