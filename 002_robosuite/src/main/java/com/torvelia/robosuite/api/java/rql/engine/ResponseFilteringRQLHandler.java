package com.torvelia.robosuite.api.java.rql.engine;

import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;

/**
 * Variant on RQLHandler that allows filtering of RQL responses.
 * 
 */
public interface ResponseFilteringRQLHandler extends RQLHandler {
	/**
	 * Ask the handler whether or not to filter the response.
	 * 
	 * @param response RQLResponse. <em>Must not be null.</em>
	 * @return Whether or not to filter the response.
	 */
	public boolean filterResponse(RQLResponse response);
}
