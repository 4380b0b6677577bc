/*
 * Wraps a streaming request handle in a synchronous call: subclasses supply requestHandle, and
 * request reads every response from it into a list, leaving out those a filtering handler rejects.
 */
package com.torvelia.robosuite.api.java.rql.engine;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Convenience base class for implementations of RQLEngine.
 * 
 */
public abstract class AbstractRQLEngine implements RQLEngine {
	/**
	 * This just implements request() on top of requestHandle().
	 */
	public final List request(RQLRequest request, RQLHandler handler)
		throws RQLException {
		// Obtained before the try block, so if requestHandle throws there is no handle to close.
		RQLRequestHandle requestHandle = requestHandle(request, handler);
		try {
			List responses = new ArrayList();
			while (requestHandle.hasNextRQLResponse()) {
				RQLResponse response = requestHandle.nextRQLResponse();
				// A filtered response has still been read through nextRQLResponse, which passes it
				// to the handler; it is only left out of the returned list.
				if (handler instanceof ResponseFilteringRQLHandler) {
					if (((ResponseFilteringRQLHandler) handler)
						.filterResponse(response)) {
						continue;
					}
				}
				responses.add(response);
			}
			return responses;
		} finally {
			// Runs even when nextRQLResponse throws, so the handle is closed on failure as well.
			requestHandle.close();
		}
	}

	public abstract RQLRequestHandle requestHandle(
		RQLRequest request,
		RQLHandler handler)
		throws RQLException;
}
