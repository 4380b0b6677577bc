/*
 * Carries a server's answer to a ping: version, address, run status, capacity limits, running and
 * queued execution ids, license and JVM details, settings identity and port. The constructor
 * normalises inputs: null id sets become empty, the union of running and queued ids is
 * precomputed, and a null settings id becomes "". It also rejects settings serialization versions
 * below 5. readObject fills in defaults when an older stream has no license type. The set getters
 * hand out copies, so callers cannot change the stored sets through them.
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

    /**
     * value denoting that the server is in running state
     */
    public static final int STATUS_RUNNING = 0;
    /**
     * value denoting that the server is in Shutting down state
     */
    public static final int STATUS_SHUTTING_DOWN = 1;
    /**
     * value denoting that the server has been started, but is not yet ready to execute requests
     */
    public static final int STATUS_AWAITING_ACTIVATION = -1;

    /**
     * Identifies a Production license
     */
    public static final String LICENSE_TYPE_PRODUCTION = "Production";
    /**
     * Identifies a Non Production license
     */
    public static final String LICENSE_TYPE_NON_PRODUCTION = "Non Production";
    /**
     * Identifies a license type from a version before 8.3.
     */
    public static final String LICENSE_PRE_8_3 = "Pre 8.3 License";

    private String _robosuiteVersion;
    private String _ipAddress;
    /**
     * Compared with STATUS_RUNNING (0), STATUS_SHUTTING_DOWN (1) or STATUS_AWAITING_ACTIVATION
     * (-1).
     */
    private int _status;
    private int _maxConcurrentRobots;
    private int _maxQueueSize;
    private String _serverInstanceId;
    /**
     * Union of running and queued ids, built once in the constructor; it is not updated if the
     * other two sets change later.
     */
    private Set<String> _executionIds;
    private Set<String> _runningExecutionIds;
    private Set<String> _queuedExecutionIds;
    /**
     * Null only when read from a stream that lacks it; readObject then sets LICENSE_PRE_8_3.
     */
    private String _licenseType;

    private final long _uptime;
    private final String _commandLine;
    private final long _maxJVMMemory;
    private final int _cpuCount;

    private final boolean _memoryUsageAboveThreshold;

    /**
     * Never null when built by the constructor.
     */
    private final String _settingsId;

    /**
     * Boxed, so null is kept as a distinct value; equals and hashCode handle it through EqualsUtil
     * and HashCodeUtil.
     */
    private final Integer _kcuPoints;

    private final int _portId;
    private final boolean _supportsDynamicLicenseDistribution;

    private final boolean _disAllowDocumentationRequests;

    private final int _settingsSerializationVersion;

    public PingResponse(Date date, String robosuiteVersion, String ipAddress, int status, int maxConcurrentRobots,
                        int maxQueueSize, String serverInstanceId, Set<String> runningRobotIds, Set<String> queuedExecutionIds,
                        String licenseType, long uptime, String commandLine,
                        long maxJVMMemory, int cpuCount, boolean memoryUsageAboveThreshold, String settingsId, Integer kcuPoints,
                        int portId,
                        boolean disAllowDocumentationRequests, int settingsSerializationVersion) {
        super(date);
        _robosuiteVersion = robosuiteVersion;
        _ipAddress = ipAddress;
        _status = status;
        _maxConcurrentRobots = maxConcurrentRobots;
        _maxQueueSize = maxQueueSize;
        _serverInstanceId = serverInstanceId;
        // The caller's set is stored as the same object, not copied; getters copy on the way out.
        _runningExecutionIds = runningRobotIds;
        _uptime = uptime;
        _commandLine = commandLine;
        _maxJVMMemory = maxJVMMemory;
        _cpuCount = cpuCount;
        if (_runningExecutionIds == null) {
            _runningExecutionIds = new HashSet<>();
        }
        _queuedExecutionIds = queuedExecutionIds;
        if (_queuedExecutionIds == null) {
            _queuedExecutionIds = new HashSet<>();
        }
        // Example: running {a, b} and queued {b, c} give execution ids {a, b, c}, with the
        // duplicate b stored once.
        _executionIds = new HashSet<>(_runningExecutionIds);
        _executionIds.addAll(_queuedExecutionIds);
        _licenseType = licenseType;
        _memoryUsageAboveThreshold = memoryUsageAboveThreshold;
        // Normalised so that getSettingsId, equals and hashCode never meet a null settings id from
        // this constructor.
        if (settingsId == null) {
            settingsId = "";
        }
        _settingsId = settingsId;
        _kcuPoints = kcuPoints;
        _portId = portId;

        // With settings serialization version 5 and up dynamic distribution is supported
        _supportsDynamicLicenseDistribution = true;

        _disAllowDocumentationRequests = disAllowDocumentationRequests;

        // This check runs after all other fields are assigned, yet the throw still prevents any
        // object from being returned. For example, a version of 4 fails and 5 passes.
        if (settingsSerializationVersion < 5) {
            throw new IllegalArgumentException("It is not assumed to have settingsSerializationVersion less then 5");
        }
        _settingsSerializationVersion = settingsSerializationVersion;
    }

    public String getLicenseType() {
        return _licenseType;
    }

    public String getIPAddress() {
        return _ipAddress;
    }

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

    /**
     * @return a set of queued as well as running Robots.
     */
    public Set<String> getExecutionIds() {
        // A fresh HashSet on each call, so changes by the caller do not reach this response.
        return new HashSet<>(_executionIds);
    }

    /**
     * @return Running Robos, will be never <code>null</code>
     */
    public Set<String> getRunningExecutionIds() {
        return new HashSet<>(_runningExecutionIds);
    }

    /**
     * @return queued robots
     */
    public Set<String> getQueuedExecutionIds() {
        return new HashSet<>(_queuedExecutionIds);
    }

    public long getUptime() {
        return _uptime;
    }

    public String getCommandLine() {
        return _commandLine;
    }

    public long getMaxJVMMemory() {
        return _maxJVMMemory;
    }

    public int getCpuCount() {
        return _cpuCount;
    }

    /**
     * Fields absent from the stream stay at their defaults after defaultReadObject. A null license
     * type therefore marks older data. The old combined id set is then treated as all running,
     * with nothing queued. If no id set was stored at all, both sets become empty.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (_licenseType == null) {
            _licenseType = LICENSE_PRE_8_3;
            if (_executionIds != null) {
                _runningExecutionIds = new HashSet<>(_executionIds);
            } else {
                // Collections.emptySet is immutable, but the getters copy it into a HashSet, so
                // callers still get a mutable set.
                _runningExecutionIds = Collections.emptySet();
            }
            _queuedExecutionIds = Collections.emptySet();
        }
    }

    public boolean isMemoryUsageAboveThreshold() {
        return _memoryUsageAboveThreshold;
    }

    /**
     * @return whether documentation requests are disallowed.
     */
    public boolean disAllowDocumentationRequests() {
        return _disAllowDocumentationRequests;
    }

    /**
     * @return the ID of the settings on the server.
     */
    public String getSettingsId() {
        return _settingsId;
    }

    public int getSettingsSerializationVersion() {
        return _settingsSerializationVersion;
    }

    /**
     * @return the number of kcu points of the server license, if license is of the KPM type
     */
    public Integer getKcuPoints() {
        return _kcuPoints;
    }

    /**
     * @return the port id.
     */
    public int getPortId() {
        return _portId;
    }

    public boolean equals(Object obj) {
        // The superclass comparison runs first and gates every field check below.
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof RQLResponse)) {
            return false;
        }
        // Set comparisons use the copies returned by the getters, so stored sets are compared by
        // content.
        PingResponse other = (PingResponse) obj;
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
            getMaxJVMMemory() == other.getMaxJVMMemory() &&
            isMemoryUsageAboveThreshold() == other.isMemoryUsageAboveThreshold() &&
            EqualsUtil.equal(getSettingsId(), other.getSettingsId()) &&
            EqualsUtil.equal(getKcuPoints(), other.getKcuPoints()) &&
            EqualsUtil.equal(getPortId(), other.getPortId()) &&
            EqualsUtil.equal(getPortId(), other.getPortId()) &&
            EqualsUtil.equal(disAllowDocumentationRequests(), other.disAllowDocumentationRequests());
    }

    public int hashCode() {
        // Fields are combined with XOR after the superclass hash. Max concurrent robots and
        // settings serialization version are not part of it, though the former takes part in
        // equals.
        return super.hashCode() ^
            HashCodeUtil.hashCode(getRobosuiteVersion()) ^
            HashCodeUtil.hashCode(getIPAddress()) ^
            HashCodeUtil.hashCode(getRunningExecutionIds()) ^
            HashCodeUtil.hashCode(getQueuedExecutionIds()) ^
            HashCodeUtil.hashCode(getServerInstanceId()) ^
            HashCodeUtil.hashCode(getMaxQueueSize()) ^
            HashCodeUtil.hashCode(getStatus()) ^
            HashCodeUtil.hashCode(getUptime()) ^
            HashCodeUtil.hashCode(getCommandLine()) ^
            HashCodeUtil.hashCode(getCpuCount()) ^
            HashCodeUtil.hashCode(getMaxJVMMemory()) ^
            HashCodeUtil.hashCode(isMemoryUsageAboveThreshold()) ^
            HashCodeUtil.hashCode(getSettingsId()) ^
            HashCodeUtil.hashCode(getKcuPoints())^
            HashCodeUtil.hashCode(getPortId()) ^
            HashCodeUtil.hashCode(disAllowDocumentationRequests());
    }

    public String toString() {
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
            ", _memoryUsageAboveThreshold=" + _memoryUsageAboveThreshold +
            ", _settingsId=" + _settingsId +
            ", _kcuPoints=" + _kcuPoints +
            ", _portId=" + _portId +
            ", _disAllowDocumentationRequests=" + _disAllowDocumentationRequests +
            ", _settingsSerializationVersion=" + _settingsSerializationVersion +
            '}';
    }

    /**
     * The constructor always sets this to true.
     */
    public boolean isSupportsDynamicLicenseDistribution() {
        return _supportsDynamicLicenseDistribution;
    }
}
