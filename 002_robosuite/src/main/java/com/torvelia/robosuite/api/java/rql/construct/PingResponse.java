/*
 * Holds the values a server reports in reply to a ping: version, address, status code, capacity
 * limits, instance id, license type, runtime facts, and the ids of running and queued executions.
 * The constructor stores its arguments, replaces a null running or queued set with an empty one
 * and builds _executionIds as their union. The id getters hand out fresh HashSet copies, so
 * callers cannot change the stored sets through them. readObject fills in the license type and the
 * split id sets when a deserialized stream carries no license type, and equals, hashCode and
 * toString build on the superclass results.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class PingResponse extends ServerResponse {

    private static final long serialVersionUID = -7053545844446175576L;

    @Deprecated
    public static final String ROBOSUITE_5_0 = "5.0";

    @Deprecated
    public static final String ROBOSUITE_6_0 = "6.0";

    @Deprecated
    public static final String ROBOSUITE_6_1 = "6.1";

    @Deprecated
    public static final String ROBOSUITE_6_2 = "6.2";

    @Deprecated
    public static final String ROBOSUITE_6_3 = "6.3";

    @Deprecated
    public static final String ROBOSUITE_6_4 = "6.4";

    @Deprecated
    public static final String ROBOSUITE_6_5 = "6.5";

    @Deprecated
    public static final String ROBOSUITE_7_0 = "7.0";

    @Deprecated
    public static final String ROBOSUITE_7_1 = "7.1";

    @Deprecated
    public static final String ROBOSUITE_7_2 = "7.2";

    @Deprecated
    public static final String ROBOSUITE_8_0 = "8.0";

    /**
     * Status codes for getStatus; the constructor stores whatever int it receives without checking
     * it against these three values.
     */
    public static final int STATUS_RUNNING = 0;

    public static final int STATUS_SHUTTING_DOWN = 1;

    public static final int STATUS_AWAITING_ACTIVATION = -1;

    /**
     * License type strings; LICENSE_PRE_8_3 is also what readObject assigns when a deserialized
     * stream carries no license type.
     */
    public static final String LICENSE_TYPE_PRODUCTION = "Production";

    public static final String LICENSE_TYPE_NON_PRODUCTION = "Non Production";

    public static final String LICENSE_PRE_8_3 = "Pre 8.3 License";

    private String _robosuiteVersion;
    private String _ipAddress;
    private int _status;
    private int _maxConcurrentRobots;
    private int _maxQueueSize;
    private String _serverInstanceId;
    /**
     * Built once in the constructor from copies of the two sets, while the running and queued sets
     * themselves are kept as passed, so later changes a caller makes to those passed sets do not
     * reach this union.
     */
    private Set<String> _executionIds; // _runningExecIds + _queuedExecIds
    private Set<String> _runningExecutionIds;
    private Set<String> _queuedExecutionIds;
    private String _licenseType;
    private final long _uptime;
    private final String _commandLine;
    private final long _maxJVMMemory;
    private final int _cpuCount;

    public PingResponse(final Date date,
	    final String robosuiteVersion,
	    final String ipAddress,
	    final int status,
	    final int maxConcurrentRobots,
	    final int maxQueueSize,
	    final String serverInstanceId,
	    final Set<String> runningExecutionIds,
	    final Set<String> queuedExecutionIds,
	    final String licenseType,
	    final long uptime,
	    final String commandLine,
	    final long maxJVMMemory,
	    final int cpuCount
    ) {
	    super(date);

	    _robosuiteVersion = robosuiteVersion;
	    _ipAddress = ipAddress;
	    _status = status;
	    _maxConcurrentRobots = maxConcurrentRobots;
	    _maxQueueSize = maxQueueSize;
	    _serverInstanceId = serverInstanceId;
	    _runningExecutionIds = runningExecutionIds;
	    _uptime = uptime;
	    _commandLine = commandLine;
	    _maxJVMMemory = maxJVMMemory;
	    _cpuCount = cpuCount;

	    if (_runningExecutionIds == null)
	    {
		    //keep the execution id sets non-null
		    _runningExecutionIds = new HashSet<String>();
	    }

	    _queuedExecutionIds = queuedExecutionIds;

	    if (_queuedExecutionIds == null)
	    {
		    //keep the execution id sets non-null
		    _queuedExecutionIds = new HashSet<String>();
	    }

	    // The union starts as a copy of the running set, so addAll leaves both inputs untouched,
	    // and an id in both sets appears once. Example: running {a, b} and queued {b, c} give {a,
	    // b, c}.
	    _executionIds = new HashSet<String>(_runningExecutionIds);
	    _executionIds.addAll(_queuedExecutionIds);

	    _licenseType = licenseType;
    }

    /**
     * Returns the RoboSuite license type as a String.
     * @return the RoboSuite license type; possible values include LICENSE_TYPE_PRODUCTION,
     *         LICENSE_PRE_8_3, and LICENSE_TYPE_NON_PRODUCTION
     */
    public String getLicenseType() {
	    return _licenseType;
    }

    public String getIPAddress() {
	    return _ipAddress;
    }

    /**
     * @return the version of the server, the format of which is m.n
     * @see #ROBOSUITE_6_5
     * @see #ROBOSUITE_7_0
     */
    public String getRobosuiteVersion() {
	    return _robosuiteVersion;
    }

    public int getStatus() {
	    return _status;
    }

    public int getMaxConcurrentRobots() {
	    return _maxConcurrentRobots;
    }

    public int getMaxQueueSize() {
	    return _maxQueueSize;
    }

    public String getServerInstanceId() {
	    return _serverInstanceId;
    }

    public Set<String> getExecutionIds() {
	    // Returns a copy of the union that the caller may modify freely.
	    return new HashSet<String>(_executionIds);
    }

    /**
     * Returns the list of running execution ids reported by the ping response; the default value is empty set.
     */
    public Set<String> getRunningExecutionIds() {
	    // A new HashSet is built on every call, even when readObject has left the stored set as
	    // the immutable empty set.
	    return new HashSet<String>(_runningExecutionIds);
    }

    /**
     * Returns the list of queued execution ids reported by the ping response; the default value is empty set.
     */
    public Set<String> getQueuedExecutionIds() {
	    return new HashSet<String>(_queuedExecutionIds);
    }

    /**
     * Returns the uptime of the RoboSuite server in milliseconds.  Please note that this can overflow 32 bits.
     */
    public long getUptime() {
	    return _uptime;
    }

    /**
     * Returns the command line used to run RoboSuite.
     */
	public String getCommandLine() {
        return _commandLine;
    }

    /**
     * Returns the maximum memory value in bytes that the JVM will attempt to use.
     */
    public long getMaxJVMMemory() {
        return _maxJVMMemory;
    }

    /**
     * Returns the number of CPUs that RoboSuite has detected.
     */
    public int getCpuCount() {
        return _cpuCount;
    }

    /**
     * Extra initialization for deserialization to provide default values for old clients
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Restores every non-transient field, the final ones included, before the defaults below
        // are checked.
        in.defaultReadObject();
        // A null license type marks a stream without that field: every id in _executionIds is
        // treated as running and none as queued. Example: stored ids {x, y} give running {x, y}
        // and an empty queued set.
        if (_licenseType == null) {
        	_licenseType = LICENSE_PRE_8_3;
        	if (_executionIds != null) {
        		_runningExecutionIds = new HashSet<String>(_executionIds);
        	} else {
        		// With no stored ids, the running set becomes the immutable empty set; the getters
        		// still return mutable copies.
        		_runningExecutionIds = Collections.emptySet();
        	}
        	_queuedExecutionIds = Collections.emptySet();
        }
    }

    public boolean equals(final Object obj) {
        // The superclass check runs first, so two ping responses must agree on whatever the
        // superclass compares before any field here is looked at.
        if (!super.equals(obj)) {
            return false;
        }
        
        if (!(obj instanceof PingResponse)) {
            return false;
        }
        
        final PingResponse other = (PingResponse) obj;
        // The set getters return copies, so the sets are compared by content, and running and
        // queued are compared separately. Example: running {a} with queued {b} does not equal
        // running {a, b} with an empty queued set, although both unions are {a, b}.
        return EqualsUtil.equal(getRobosuiteVersion(), other.getRobosuiteVersion()) &&
            EqualsUtil.equal(getIPAddress(), other.getIPAddress()) &&
            EqualsUtil.equal(getRunningExecutionIds(), other.getRunningExecutionIds()) &&
            EqualsUtil.equal(getQueuedExecutionIds(), other.getQueuedExecutionIds()) &&
            EqualsUtil.equal(getServerInstanceId(), other.getServerInstanceId()) &&
            getMaxConcurrentRobots() == other.getMaxConcurrentRobots() &&
            getMaxQueueSize() == other.getMaxQueueSize() &&
            getStatus() == other.getStatus() &&
            getUptime() == other.getUptime() &&
            EqualsUtil.equal(getCommandLine(), other.getCommandLine()) &&
            getCpuCount() == other.getCpuCount() &&
            getMaxJVMMemory() == other.getMaxJVMMemory()
                ;
    }

    public int hashCode() {
        // XORs the superclass hash with hashes of the field values; the id sets hash by content
        // because the getters return HashSet copies.
        return super.hashCode() ^
            HashCodeUtil.hashCode(getRobosuiteVersion()) ^
            HashCodeUtil.hashCode(getIPAddress()) ^
            HashCodeUtil.hashCode(getRunningExecutionIds()) ^
            HashCodeUtil.hashCode(getQueuedExecutionIds()) ^
            HashCodeUtil.hashCode(getServerInstanceId()) ^
            HashCodeUtil.hashCode(getMaxQueueSize()) ^
            HashCodeUtil.hashCode(getMaxQueueSize()) ^
            HashCodeUtil.hashCode(getStatus()) ^
            HashCodeUtil.hashCode(getUptime()) ^
            HashCodeUtil.hashCode(getCommandLine()) ^
            HashCodeUtil.hashCode(getCpuCount()) ^
            HashCodeUtil.hashCode(getMaxJVMMemory());
    }

    public String toString() {
        // Reads the fields directly instead of through the copying getters, and includes the union
        // set and the license type.
        return "PingResponse{" +
                "_robosuiteVersion='" + _robosuiteVersion + '\'' +
                ", _ipAddress='" + _ipAddress + '\'' +
                ", _status=" + _status +
                ", _maxConcurrentRobots=" + _maxConcurrentRobots +
                ", _maxQueueSize=" + _maxQueueSize +
                ", _serverInstanceId='" + _serverInstanceId + '\'' +
                ", _executionIds=" + _executionIds +
                ", _runningExecutionIds=" + _runningExecutionIds +
                ", _queuedExecutionIds=" + _queuedExecutionIds +
                ", _licenseType='" + _licenseType + '\'' +
                ", _uptime=" + _uptime +
                ", _commandLine='" + _commandLine + '\'' +
                ", _maxJVMMemory=" + _maxJVMMemory +
                ", _cpuCount=" + _cpuCount +
                '}';
    }
}
