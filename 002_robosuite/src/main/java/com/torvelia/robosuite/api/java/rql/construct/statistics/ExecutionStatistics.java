/*
 * Holds one timestamped set of execution counters and totals, built in a single constructor call
 * and read back through getters. The timestamp is taken from the system clock at construction
 * rather than passed in, so two snapshots built from identical counters in different milliseconds
 * are distinct. Only the robot error count can change after construction. Equality and hashing
 * both cover every field, timestamp included, so the two stay consistent.
 */
package com.torvelia.robosuite.api.java.rql.construct.statistics;

import java.io.Serializable;

public class ExecutionStatistics implements Serializable {

	private static final long serialVersionUID = -7656006335853478620L;
	private long _timestamp;
	private long _totalExecutionTime = 0;
	private int _totalNumberOfExecutions = 0;
	private int _totalNumberOfStoppedExecutions = 0;
	private int _totalRejectedExecutions = 0;
	private int _totalClipSessions = 0;
	/**
	 * These two fields have no initializer but still start at 0 as Java defaults, and the
	 * constructor overwrites them like every other field.
	 */
	private int _clipSessionCreationFailure;
	private int _clipSessionLookupFailures;
	private int _robotErrors = 0;
	private long _emailsSent = 0;
	private long _javaScriptInstructions = 0;
	private long _httpRequests = 0;
	private long _loadedBytes = 0;
	private long _executedSteps = 0;
	private long _extractedEntities = 0;

	public ExecutionStatistics(long totalExecutionTime,
	                           int totalNumberOfExecutions,
	                           int totalNumberOfStoppedExecutions,
	                           int totalRejectedExecutions,
	                           int totalClipSessions,
	                           int clipSessionCreationFailure,
	                           int clipSessionLookupFailures,
	                           int robotErrors,
	                           long emailsSent,
	                           long javaScriptInstructions,
	                           long httpRequests,
	                           long loadedBytes,
	                           long executedSteps,
	                           long extractedEntities) {
		// The snapshot is stamped with the current time in milliseconds since 1970, which is the
		// value getTimestamp returns and the one equals and hashCode compare.
		_timestamp = System.currentTimeMillis();
		_totalExecutionTime = totalExecutionTime;
		_totalNumberOfExecutions = totalNumberOfExecutions;
		_totalNumberOfStoppedExecutions = totalNumberOfStoppedExecutions;
		_totalRejectedExecutions = totalRejectedExecutions;
		_totalClipSessions = totalClipSessions;
		_clipSessionCreationFailure = clipSessionCreationFailure;
		_clipSessionLookupFailures = clipSessionLookupFailures;
		_robotErrors = robotErrors;
		_emailsSent = emailsSent;
		_javaScriptInstructions = javaScriptInstructions;
		_httpRequests = httpRequests;
		_loadedBytes = loadedBytes;
		_executedSteps = executedSteps;
		_extractedEntities = extractedEntities;
	}

	/**
	 * Returns the number of milliseconds since 1970.
	 * @return
	 */
	public long getTimestamp() {
		return _timestamp;
	}

	public long getTotalExecutionTime() {
		return _totalExecutionTime;
	}

	public int getTotalNumberOfExecutions() {
		return _totalNumberOfExecutions;
	}

	public int getTotalNumberOfStoppedExecutions() {
		return _totalNumberOfStoppedExecutions;
	}

	public int getTotalRejectedExecutions() {
		return _totalRejectedExecutions;
	}

	public int getTotalClipSessions() {
		return _totalClipSessions;
	}

	public int getRobotErrors() {
		return _robotErrors;
	}

	/**
	 * The one mutator; changing the error count after the object is stored in a hash-based
	 * collection changes its hash code and can make it unfindable there.
	 */
	public void setRobotErrors(int robotErrors) {
		_robotErrors = robotErrors;
	}

	public long getEmailsSent() {
		return _emailsSent;
	}

	public long getJavaScriptInstructions() {
		return _javaScriptInstructions;
	}

	public long getHttpRequests() {
		return _httpRequests;
	}

	public long getLoadedBytes() {
		return _loadedBytes;
	}

	public long getExecutedSteps() {
		return _executedSteps;
	}

	public long getExtractedEntities() {
		return _extractedEntities;
	}

	/**
	 * Returns the total execution time divided by the execution count and by 1000, truncated to an
	 * int.
	 */
	public int getAverageExecutionTime() {
		// A count of zero would make the division throw ArithmeticException, so 0 is returned
		// instead.
		if (_totalNumberOfExecutions == 0) {
			return 0;
		}
		// The 1000L makes the multiplication long, so a large count cannot overflow int; for
		// example 90000 over 3 executions gives 90000 / 3000 = 30, and 10000 over 3 gives 3 after
		// truncation.
		return (int)(_totalExecutionTime / (_totalNumberOfExecutions * 1000L));
	}

	public int getClipSessionCreationFailure() {
		return _clipSessionCreationFailure;
	}

	public int getClipSessionLookupFailures() {
		return _clipSessionLookupFailures;
	}

	/**
	 * getClass rather than instanceof means an instance of a subclass is never equal to an
	 * ExecutionStatistics, even with the same values.
	 */
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ExecutionStatistics that = (ExecutionStatistics)o;

		if (_clipSessionCreationFailure != that._clipSessionCreationFailure) return false;
		if (_clipSessionLookupFailures != that._clipSessionLookupFailures) return false;
		if (_emailsSent != that._emailsSent) return false;
		if (_executedSteps != that._executedSteps) return false;
		if (_extractedEntities != that._extractedEntities) return false;
		if (_httpRequests != that._httpRequests) return false;
		if (_javaScriptInstructions != that._javaScriptInstructions) return false;
		if (_loadedBytes != that._loadedBytes) return false;
		if (_robotErrors != that._robotErrors) return false;
		// Because the timestamp is compared, snapshots with matching counters taken at different
		// times are unequal.
		if (_timestamp != that._timestamp) return false;
		if (_totalClipSessions != that._totalClipSessions) return false;
		if (_totalExecutionTime != that._totalExecutionTime) return false;
		if (_totalNumberOfExecutions != that._totalNumberOfExecutions) return false;
		if (_totalNumberOfStoppedExecutions != that._totalNumberOfStoppedExecutions) return false;
		if (_totalRejectedExecutions != that._totalRejectedExecutions) return false;

		return true;
	}

	/**
	 * Combines every field equals compares with the usual multiply-by-31 accumulation, starting
	 * from the timestamp.
	 */
	public int hashCode() {
		// Each long is folded to an int by XORing its high 32 bits into its low 32 bits before the
		// cast, so both halves affect the hash.
		int result = (int)(_timestamp ^ (_timestamp >>> 32));
		result = 31 * result + (int)(_totalExecutionTime ^ (_totalExecutionTime >>> 32));
		result = 31 * result + _totalNumberOfExecutions;
		result = 31 * result + _totalNumberOfStoppedExecutions;
		result = 31 * result + _totalRejectedExecutions;
		result = 31 * result + _totalClipSessions;
		result = 31 * result + _clipSessionCreationFailure;
		result = 31 * result + _clipSessionLookupFailures;
		result = 31 * result + _robotErrors;
		result = 31 * result + (int)(_emailsSent ^ (_emailsSent >>> 32));
		result = 31 * result + (int)(_javaScriptInstructions ^ (_javaScriptInstructions >>> 32));
		result = 31 * result + (int)(_httpRequests ^ (_httpRequests >>> 32));
		result = 31 * result + (int)(_loadedBytes ^ (_loadedBytes >>> 32));
		result = 31 * result + (int)(_executedSteps ^ (_executedSteps >>> 32));
		result = 31 * result + (int)(_extractedEntities ^ (_extractedEntities >>> 32));
		return result;
	}
}
