package com.torvelia.robosuite.api.java.util;

import com.torvelia.robosuite.api.java.rql.construct.PingRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.StopRequest;

/**
 * Utility class for determining whether or not a particular
 * request should be sent via multicast.
 */
public final class MulticastUtil {

	/**
	 * Given an RQL request, returns <code>true</code> if 
	 * the request should be sent via multicast, or <code>false</code>
	 * otherwise.
	 * 
	 * @param request The RQL request to check.
	 * 
	 * @return <code>true</code> if multicast should be used or
	 * <code>false</code> otherwise.
	 */
	public static boolean isMulticastRequest(RQLRequest request) {
		// Only ping and stop requests, including subclasses of either, are multicast. Every other
		// request, and null, yields false.
		return request instanceof PingRequest || request instanceof StopRequest;
	}
	
	/**
	 * Private constructor to prevent instantiation of this
	 * utility class.
	 */
	private MulticastUtil() {
		// no-op
	}
}
