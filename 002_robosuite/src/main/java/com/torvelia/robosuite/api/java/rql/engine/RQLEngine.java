package com.torvelia.robosuite.api.java.rql.engine;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;

import java.util.List;

/**
 * Makes one request and returns its responses; AbstractRQLEngine builds this on requestHandle and
 * closes the handle before returning.
 */
public interface RQLEngine {
	/**
	 * Make a synchronous RQL request.
	 * 
	 * @param request The RQL request to send <em>Must not be null.</em>
	 * @param handler The RQL response handler to use.
	 * 
	 * @return A list of RQL responses.
	 * 
	 * @throws RQLException If an exception occurs while reading the response.
	 */
	public List request(RQLRequest request, RQLHandler handler)
		throws RQLException;
}
