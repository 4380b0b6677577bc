/*
 * Mutable record of one RoboServer, built from and refreshed by its ping responses: limits,
 * version, license, memory flag, lifecycle state, and the running and queued execution ids. It
 * also tracks executions started locally but not yet reported by a ping, so free-slot counts
 * include them early. The comparators order servers by free slots. The class has no
 * synchronization of its own.
 */
package com.torvelia.robosuite.api.java.rql.engine.hotstandby;

import com.torvelia.robosuite.api.java.repository.construct.RoboServer;
import com.torvelia.robosuite.api.java.rql.construct.PingResponse;
import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

class RSInfo {

    /**
     * Puts servers with more free slots first. For example, 5 versus 2 gives 2 - 5 = -3, so the
     * 5-slot server sorts ahead.
     */
    public static final Comparator<RSInfo> MOST_AVAILABLE_SLOTS = new Comparator<RSInfo>() {
        @Override
        public int compare(RSInfo info1, RSInfo info2) {
            return info2.getAvailableSlots() - info1.getAvailableSlots();
        }
    };

    public static final Comparator<RSInfo> FEWEST_AVAILABLE_SLOT_COMPARATOR = new Comparator<RSInfo>() {
        @Override
        public int compare(RSInfo o1, RSInfo o2) {
            // Negates the other comparator, so servers with fewer free slots come first.
            return MOST_AVAILABLE_SLOTS.compare(o1, o2) * -1;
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
    private boolean _memoryUsageAboveThreshold;

    RSInfo(RQLEngine rqlEngine, PingResponse response, RoboServer roboServer,
            String clusterLicense) {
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
        _memoryUsageAboveThreshold = response.isMemoryUsageAboveThreshold();

        // Status -1, 0 and 1 map to NOT_ACTIVATED, ACTIVE and SHUTTING_DOWN. Any other value
        // throws after the fields above have already been overwritten.
        switch (response.getStatus()) {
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

        // A license mismatch overrides the state taken from the status, so isInvalidOrShuttingDown
        // then returns true.
        if (!clusterLicense.equals(response.getLicenseType())) {
                _state = OnlineServerState.INVALID_LICENSE;
                _invalidLicenseMessage = "This cluster is a " + clusterLicense +
                        " cluster, the RobotServer has a " + response.getLicenseType() + " license";
            }

        // Iterates a copy of the running set from before this ping is applied, dropping those ids
        // from the recently-started set because they are already counted as running.
        for (String runningRobot : new HashSet<String>(_runningRobots)) {
            if (_recentlyStarted.contains(runningRobot)) {
                _recentlyStarted.remove(runningRobot);
            }
        }

        updateExecutionIds(response);


    }

    public boolean isInvalidOrShuttingDown() {
        return _state == OnlineServerState.INVALID_LICENSE ||
                _state == OnlineServerState.SHUTTING_DOWN;
    }

    private void updateExecutionIds(PingResponse response) {
        // A null license type selects the single execution-id list and an empty queue. Otherwise
        // running and queued ids are read separately.
        if (response.getLicenseType() == null) {
            _runningRobots = response.getExecutionIds();
            _queuedRobots = new HashSet<String>();
        } else {

            _runningRobots = response.getRunningExecutionIds();
            _queuedRobots = response.getQueuedExecutionIds();
        }
    }

    public int getAvailableSlots() {
        // For example, a maximum of 4 with 1 running and 1 recently started gives 2, and any
        // queued robot gives 0. The result goes negative if the tracked counts exceed the maximum.
        if (_queuedRobots.size() > 0) { //We can only start a robot when the queued robots have all started
            return 0;
        }
        return maxConcurrentRobots - _runningRobots.size() - _recentlyStarted.size();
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

    /**
     * Moves the id from recently started to running so that getAvailableSlots does not count it
     * twice.
     */
    public void robotStarted(String executionId) {
        _recentlyStarted.remove(executionId);
        _runningRobots.add(executionId);
    }

    public void removeRunningRobot(String executionId) {
        _recentlyStarted.remove(executionId);
        _runningRobots.remove(executionId);

    }

    public boolean isMemoryUsageAboveThreshold() {
        return _memoryUsageAboveThreshold;
    }
}
