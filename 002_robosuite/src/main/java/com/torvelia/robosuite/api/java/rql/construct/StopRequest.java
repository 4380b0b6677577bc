package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

/**
 * Request corresponding to the RQL <stop> command.
 * <p>
 * This request corresponds to a request to stop an execution. The String
 * contained in this request should be a value returned by RQL in response
 * to an <execute> command. If the execution has not yet terminated its
 * execution will be cancelled.
 * @see StopResponse
 */
public final class StopRequest extends RQLRequest {

	private static final long serialVersionUID = 2717336510041867771L;
	
	/** The id of the execution to stop */
	private final String _executionId;
	
	/**
	 * Constructor.
	 * @param executionId the execution id to stop
	 */
	public StopRequest (String executionId) {
		// Host, IP address and credentials are left to the RQLRequest no-arg constructor.
		_executionId = executionId;
	}
	
	/**
	 * Package-private. It takes the execution id first, while the public five-argument constructor
	 * takes it third.
	 */
	StopRequest (String executionId, String hostName, String ipAddress) {
		super (hostName, ipAddress);
		_executionId = executionId;
	}

	/**
	 * Constructor.
	 * @param hostName The host name of the RQL server.
	 * @param ipAddress The ip address of the RQL server.
	 * @param executionId the execution id to stop
	 */
	public StopRequest (
		String hostName,
		String ipAddress,
		String executionId,
		String username,
		String password
	) {
		super (hostName, ipAddress, username, password);
		_executionId = executionId;
	}
	
	/**
	 * Returns the execution id to stop.
	 * @return the execution id to stop.
	 */
	public String getExecutionId () {
		return _executionId;
	}
	
	/**
	 * Determines if this stop request equals the given object. The object must
	 * be a non-null StopRequest and the execution ids must match.
	 * @param obj the object to check for equality.
	 */
	public boolean equals (Object obj) {
		// Base-class fields are compared before the type check. Requests differing only in host or
		// credentials are unequal.
		if (this == obj)
			return true;
		else if (!super.equals(obj))
			return false;
		else if (!(obj instanceof StopRequest))
			return false;
		else {
			StopRequest other = (StopRequest) obj;
			return EqualsUtil.equal(getExecutionId(), other.getExecutionId());
		}
	}
	
	/**
	 * Returns the hashcode of this stop request.
	 * @return the hashcode of this stop request.
	 */
	public int hashCode () {
		// XORs the id hash into the base hash, matching equals, which checks both.
		return super.hashCode() ^
			   HashCodeUtil.hashCode(getExecutionId());
	}
	
	/**
	 * Returns a human readable description of this stop request.
	 * @return a human readable description of this stop request.
	 */
	public String toString () {
		return
			"StopRequest" +
			'(' +
			"executionId=" + getExecutionId() +
			", " +
			"ipAddress=" + getIPAddress() +
			", " +
			"hostName=" + getHostName() +
			')';
	}
}
