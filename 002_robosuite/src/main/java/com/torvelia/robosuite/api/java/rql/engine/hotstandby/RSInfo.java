/*
 * Holds what the last ping reported about one RoboServer and estimates how many more robots it can
 * take. The constructor and update copy the ping's limits and version, map its status code to an
 * OnlineServerState, and override that state with INVALID_LICENSE when the reported license
 * differs from the cluster's. Between pings, addRecentlyStartRobot, robotStarted and
 * removeRunningRobot adjust the tracked ids so getAvailableSlots stays current, and the two
 * comparators order records by those free slots.
 */
package com.torvelia.robosuite.api.java.rql.engine.hotstandby;

import com.torvelia.robosuite.api.java.repository.construct.RoboServer;
import com.torvelia.robosuite.api.java.rql.construct.PingResponse;
import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Ping information about RoboServer used in the HotStandbyRQLEngineExecutor
 *
 */
class RSInfo {
	
	public static final Comparator<RSInfo> MOST_AVAILABLE_SLOTS = new Comparator<RSInfo>() {

		@Override
		public int compare(RSInfo info1, RSInfo info2) {
			// Subtracting info1 from info2 sorts in descending order: servers with 5 and 2 free
			// slots give 2 - 5 = -3, so the 5-slot server comes first.
			return info2.getAvailableSlots() - info1.getAvailableSlots();
		}
	};
	
	public static final Comparator<RSInfo> FEWEST_AVAILABLE_SLOT_COMPARATOR = new Comparator<RSInfo>() {
		
		@Override
		public int compare(RSInfo o1, RSInfo o2) {
			return -1 * (MOST_AVAILABLE_SLOTS.compare(o1, o2));
		}
	};
	
	public final RoboServer roboServer;
	public final RQLEngine rqlEngine;
	public String instanceId;
	public int maxConcurrentRobots;
	public int maxQueueSize;
	
	private Set<String> _runningRobots = new HashSet<String>();
	private Set<String> _queuedRobots = new HashSet<String>();
	private Set<String> _recentlyStarted = new HashSet<String>();
	
	public String version;
	
	public boolean duplicate = false;
	
	public String reportedLicense;
	
	private OnlineServerState _state = OnlineServerState.NOT_ACTIVATED;
	private String _invalidLicenseMessage;
	
	
	RSInfo(RQLEngine rqlEngine, PingResponse response, 
			RoboServer roboServer, String clusterLicense) {
		this.roboServer = roboServer;
		this.rqlEngine = rqlEngine;
		update(response, clusterLicense);
	}
	
	public void update(PingResponse response, String clusterLicense) {
		instanceId = response.getServerInstanceId();
		version = response.getRobosuiteVersion();
		maxConcurrentRobots = response.getMaxConcurrentRobots();
		maxQueueSize = response.getMaxQueueSize();
		reportedLicense = response.getLicenseType();
		// Any status outside -1, 0 and 1 aborts the update with a RuntimeException before the
		// license and execution ids are refreshed.
		switch(response.getStatus()) {
		case -1:
			_state = OnlineServerState.NOT_ACTIVATED;
			break;
		case 0:
			_state = OnlineServerState.ACTIVE;
			break;
		case 1:
			_state = OnlineServerState.SHUTTING_DOWN;
			break;
		default:
			throw new RuntimeException("Unexpected status " + response.getStatus());
		}
		if(!clusterLicense.equals(response.getLicenseType())) {
			_state = OnlineServerState.INVALID_LICENSE;
			_invalidLicenseMessage = "This cluster is a " + clusterLicense + 
					" cluster, the RobotServer has a " + response.getLicenseType() + 
					" license";
		}
		
		// robots already reported as running are no longer counted as recently started
		Set copy = new HashSet(_runningRobots);
		// The loop reads the running set as it stood before this response, since
		// updateExecutionIds replaces it only afterwards.
		for(Object aCopy : copy)    {
			String runningRobot = (String)aCopy;
			if(_recentlyStarted.contains(runningRobot)) {
				_recentlyStarted.remove(runningRobot);
			}
		}
		updateExecutionIds(response);
	}
	
	public boolean isInvalidOrShuttingDown() {
		return _state == OnlineServerState.INVALID_LICENSE 
				|| _state == OnlineServerState.SHUTTING_DOWN;
	}
	
	private void updateExecutionIds(PingResponse response) {
		// A response without a license type is handled by treating every reported execution id as
		// running and none as queued.
		if(response.getLicenseType() == null) {
			_runningRobots = response.getExecutionIds();
			_queuedRobots = new HashSet<String>();
		} else {
			_runningRobots = response.getRunningExecutionIds();
			_queuedRobots = response.getQueuedExecutionIds();
		}
	}

	
	public int getAvailableSlots() {
		// Any queued robot means the server is already full, so it reports zero. Otherwise, with 4
		// max, 2 running and 1 recently started, 4 - 2 - 1 = 1 slot remains, and the result can go
		// below zero.
		if(_queuedRobots.size() > 0) {
			return 0;
		} else {
			return maxConcurrentRobots - _runningRobots.size() - _recentlyStarted.size();
		}
	}
	
	public OnlineServerState getState() {
		return _state;
	}
	
	public String getInvalidLicenseMessage() {
		return _invalidLicenseMessage;
	}
	
	public void addRecentlyStartRobot(String executionId) {
		_recentlyStarted.add(executionId);
	}
	
	public void robotStarted(String executionId) {
		_recentlyStarted.remove(executionId);
		_runningRobots.add(executionId);
	}
	
	public void removeRunningRobot(String executionId) {
		_recentlyStarted.remove(executionId);
		_runningRobots.remove(executionId);
	}
	
}
