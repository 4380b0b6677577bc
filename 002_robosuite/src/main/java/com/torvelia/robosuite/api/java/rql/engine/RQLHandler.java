package com.torvelia.robosuite.api.java.rql.engine;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;

/**
 * Every response and every read error passes through these callbacks. Returning normally from an
 * error callback consumes the error; throwing, as DefaultRQLHandler does for fatal errors, passes
 * it on to the caller.
 */
public interface RQLHandler {

	/**
	 * Called to handle a non-fatal error reading an RQL response. This should
	 * either interpret the error and take some action, or merely inspect/log
	 * the error and throw it again.
	 * 
	 * @param e The RQLException that was raised while reading the response.
	 *          <em>Must not be null.</em>
	 * 
	 * @throws RQLException To re-raise an RQLException or to raise a different
	 *             RQLException.
	 */
	public void handleError(RQLException e) throws RQLException;

	/**
	 * Called to handle a fatal error reading an RQL response. This should
	 * either interpret the error and take some action, or merely inspect/log
	 * the error and throw it again.
	 * 
	 * @param e The RQLException that was raised while reading the response.
	 *          <em>Must not be null.</em>
	 * 
	 * @throws RQLException  To re-raise an RQLException or to raise a different
	 *         RQLException.
	 */
	public void handleFatal(RQLException e) throws RQLException;

	/**
	 * Called with each response while reading an RQL response.
	 * 
	 * @param response The current RQLResponse. <em>Must not be null.</em>
	 * 
	 * @throws RQLException To report unhandled responses.
	 */
	public void handleResponse(RQLResponse response) throws RQLException;
}
