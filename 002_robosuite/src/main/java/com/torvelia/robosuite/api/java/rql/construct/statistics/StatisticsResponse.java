/*
 * Carries a statistics reply from the server: a list of execution snapshots plus one partial
 * snapshot, and for each measured series both a list of values and a single DataPoint. Everything
 * is handed to the constructor and stored by reference, and each getter returns that same
 * reference unchanged. The lists are raw, so their element types are not checked here, and no
 * argument is checked for null.
 */
package com.torvelia.robosuite.api.java.rql.construct.statistics;

import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;

import java.util.Date;
import java.util.List;

/**
 * Response to getting a list of changed Statistics.
 */
public class StatisticsResponse extends RQLResponse {

	/**
	 * The getSnapshots documentation states this holds ExecutionStatistics elements; nothing here
	 * enforces that.
	 */
	private List _snapshots;
	private ExecutionStatistics _tempSnapShot;


	private List _queuedRobots;
	private List _executingRobots;
	private List _clipSessions;
	private List _memoryUsage;
	private List _cpuUsage;
	private List _kcuUsage;

	/**
	 * Like the other series lists, this is kept exactly as passed in, not copied, so a caller
	 * changing the list it passed or the list a getter returns changes this response too.
	 */
	private List _waitTime;

	/**
	 * One separate DataPoint per series list above, each with its own getter.
	 */
	private DataPoint _tempQueuedRobots;
	private DataPoint _tempExecutingRobots;
	private DataPoint _tempClipSessions;
	private DataPoint _tempMemoryUsage;
	private DataPoint _tempCPUUsage;
	private DataPoint _tempKCUUsage;
	private DataPoint _tempWaitTime;

	private static final long serialVersionUID = -5025200313709065454L;

	/**
	 * Parameters map to fields by position; tempCpuUsage and tempKcuUsage fill the fields spelled
	 * with upper-case CPU and KCU, which the matching getters return.
	 */
	public StatisticsResponse(Date date,
	                          List snapshots,
	                          ExecutionStatistics tempSnapShot,
	                          List queuedRobots,
	                          List executingRobots,
	                          List clipSessions,
	                          List memoryUsage,
	                          List cpuUsage,
	                          List kcuUsage,
	                          List waitTime,
	                          DataPoint tempQueuedRobots,
	                          DataPoint tempExecutingRobots,
	                          DataPoint tempClipSessions,
	                          DataPoint tempMemoryUsage,
	                          DataPoint tempCpuUsage,
	                          DataPoint tempKcuUsage,
	                          DataPoint tempWaitTime) {
		// The date goes to the RQLResponse superclass; this class keeps no copy of it.
		super (date);
		_snapshots = snapshots;
		_tempSnapShot = tempSnapShot;
		_queuedRobots = queuedRobots;
		_executingRobots = executingRobots;
		_clipSessions = clipSessions;
		_memoryUsage = memoryUsage;
		_cpuUsage = cpuUsage;
		_kcuUsage = kcuUsage;
		_waitTime = waitTime;
		_tempQueuedRobots = tempQueuedRobots;
		_tempExecutingRobots = tempExecutingRobots;
		_tempClipSessions = tempClipSessions;
		_tempMemoryUsage = tempMemoryUsage;
		_tempCPUUsage = tempCpuUsage;
		_tempKCUUsage = tempKcuUsage;
		_tempWaitTime = tempWaitTime;
	}

	/**
	 * Returns the list of execution statistics contained in this response.
	 * @return List of com.torvelia.robosuite.api.java.rql.construct.statistics.ExecutionStatistics
	 */
	public List getSnapshots() {
		return _snapshots;
	}

	/**
	 * Returns the temporary (partial) snapshot contained in this response.
	 * @return com.torvelia.robosuite.api.java.rql.construct.statistics.ExecutionStatistics
	 */
	public ExecutionStatistics getTempSnapShot() {
		return _tempSnapShot;
	}

	public List getQueuedRobots() {
		return _queuedRobots;
	}

	public List getExecutingRobots() {
		return _executingRobots;
	}

	public List getClipSessions() {
		return _clipSessions;
	}

	public List getMemoryUsage() {
		return _memoryUsage;
	}

	public List getCpuUsage() {
		return _cpuUsage;
	}

	public List getKcuUsage() {
		return _kcuUsage;
	}

	public List getWaitTime() {
		return _waitTime;
	}

	public DataPoint getTempQueuedRobots() {
		return _tempQueuedRobots;
	}

	public DataPoint getTempExecutingRobots() {
		return _tempExecutingRobots;
	}

	public DataPoint getTempClipSessions() {
		return _tempClipSessions;
	}

	public DataPoint getTempMemoryUsage() {
		return _tempMemoryUsage;
	}

	public DataPoint getTempCPUUsage() {
		return _tempCPUUsage;
	}

	public DataPoint getTempKCUUsage() {
		return _tempKCUUsage;
	}

	public DataPoint getTempWaitTime() {
		return _tempWaitTime;
	}
}
