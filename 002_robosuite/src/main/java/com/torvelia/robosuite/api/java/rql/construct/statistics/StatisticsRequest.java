package com.torvelia.robosuite.api.java.rql.construct.statistics;

import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;

/**
 * Request <code>servicemanager</code> for a list of ExecutionStatistics
 * that have changed since the specified <code>timestamp</code>.
 */
public class StatisticsRequest extends RQLRequest {

	/**
	 * The server returns statistics changed since this value.
	 */
	private long _timestamp;

	private static final long serialVersionUID = -5156633862943726754L;

	/**
	 * Timestamp 0 asks for statistics from the start.
	 */
	public StatisticsRequest() {
		_timestamp = 0;
	}

	public StatisticsRequest(long timestamp) {
		_timestamp = timestamp;
	}

	/**
	 * @param username the username to send along with this request.
  	 * @param password the password to send along with this request.
	 */
	public StatisticsRequest (
		String username,
		String password,
		long timestamp)
	{
		// Host name and IP address are passed as null.
		super (null, null, username, password);
		_timestamp = timestamp;

	}

	public StatisticsRequest(
		String hostName,
		String ipAddress,
		String username,
		String password,
		long timestamp) {
		super (hostName, ipAddress, username, password);
		_timestamp = timestamp;
	}

	public long getTimestamp() {
		return _timestamp;
	}
}
