/*
 * Holds one request to execute a robot: its URL, an optional robot library, a set of environments,
 * and optional credentials, project name and execution id. The constructors that take separate
 * input objects, message environment and common robot environment wrap them into an Environments
 * list. The constructors that take an Environments value use it as given. Getters find a single
 * environment by looking it up by class. The hash code is cached and cleared only by
 * setExecutionId, the one setter. equals and hashCode build on RQLRequest's versions, so the host,
 * IP and credentials held there also count.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

import java.util.ArrayList;
import java.util.List;

public final class ExecuteRequest extends RQLRequest {
    private static final long serialVersionUID = 8644728720272590338L;

    /**
     * Never null; each constructor throws NullPointerException before assigning it.
     */
    private String _robotURL;
    /**
     * May be null; toString prints "(unspecified)" in that case.
     */
    private RobotLibrary _robotLibrary;
    /**
     * Never null after construction: constructors either build a list or replace a null argument
     * with an empty Environments.
     */
    private Environments _environments;

    private String _projectName = null;

    private String _executionId = null;

    /**
     * Lazily filled by hashCode. Being transient, it is null again after deserialization, so the
     * hash is recomputed then.
     */
    private transient Integer _hashCache = null;

    public ExecuteRequest(String robotURL) {
        // The cast to CommonRobotEnvironment makes this call pick the five-argument environment
        // constructor rather than the (robotURL, inputObjects, robotLibrary, username, password)
        // one, which would also accept four nulls.
        this(robotURL, null, null, null, (CommonRobotEnvironment) null);
    }

    public ExecuteRequest(String robotURL, RQLObjects inputObjects) {
        this(robotURL, inputObjects, null, null, null, null, null);

    }

    public ExecuteRequest(String robotURL, RQLObjects inputObjects, RobotLibrary robotLibrary) {
        this(robotURL, inputObjects, robotLibrary, null, null, null, null);
    }

    public ExecuteRequest(String robotURL, RQLObjects inputObjects, RobotLibrary robotLibrary, String username, String password) {
        // Passes null for both environments and for projectName, so this ends in the
        // eight-argument constructor with no project.
        this(robotURL, inputObjects, robotLibrary, null, null, username, password, null);
    }


    /**
     * The simple constructor does not cover every possible environment that can be initialized.
     */
    public ExecuteRequest(String robotURL, RQLObjects inputObjects, RobotLibrary robotLibrary,
        MessageEnvironment messageEnvironment, CommonRobotEnvironment commonRobotEnvironment) {
        this(robotURL, inputObjects, robotLibrary, messageEnvironment, commonRobotEnvironment, null, null, null);
    }

    public ExecuteRequest(String robotURL, RQLObjects inputObjects, RobotLibrary robotLibrary,
                          MessageEnvironment messageEnvironment, CommonRobotEnvironment commonRobotEnvironment,
                          String username, String password) {
        // Host name and IP address are passed as null, so only the credentials are set in
        // RQLRequest.
        super(null, null, username, password);
        if (robotURL == null) {
            throw new NullPointerException();
        }
        _robotURL = robotURL;
        _robotLibrary = robotLibrary;

        // Environments are added in a fixed order: input objects, message, then common robot. For
        // example, inputs plus a common environment give a two-element list
        // [InputObjectEnvironment, CommonRobotEnvironment]. Null arguments are skipped, so all
        // nulls yield an empty list.
        List<Environment> environments = new ArrayList<>();

        if (inputObjects != null) {
            environments.add(new InputObjectEnvironment(inputObjects));
        }
        if (messageEnvironment != null) {
            environments.add(messageEnvironment);
        }
        if (commonRobotEnvironment != null) {
            environments.add(commonRobotEnvironment);
        }
        _environments = new Environments(environments);
    }

    /**
     * Constructs an ExecuteRequest object according to the input parameters.
     */
    public ExecuteRequest(String robotURL, RQLObjects inputObjects, RobotLibrary robotLibrary,
                          MessageEnvironment messageEnvironment, CommonRobotEnvironment commonRobotEnvironment,
                          String username, String password, String projectName) {
        this(robotURL, inputObjects, robotLibrary, messageEnvironment, commonRobotEnvironment, username, password);
        // Set after the chained call returns; hashCode has not run yet, so the cache needs no
        // reset.
        _projectName = projectName;
    }

    /**
     * Constructs an ExecuteRequest object according to the input parameters.
     */
    public ExecuteRequest(String robotURL, RQLObjects inputObjects, RobotLibrary robotLibrary,
                          MessageEnvironment messageEnvironment, CommonRobotEnvironment commonRobotEnvironment,
                          String username, String password, String projectName, String executionId) {
        this(robotURL, inputObjects, robotLibrary, messageEnvironment, commonRobotEnvironment, username, password);
        _projectName = projectName;
        _executionId = executionId;
    }

    /**
     * No explicit super call, so RQLRequest's no-argument constructor runs and no host, IP or
     * credentials are passed to it.
     */
    public ExecuteRequest(String robotURL, RobotLibrary robotLibrary, Environments environments) {

        if (robotURL == null) {
            throw new NullPointerException();
        }
        _robotURL = robotURL;
        _robotLibrary = robotLibrary;
        _environments = environments != null ? environments : new Environments();
    }

    public ExecuteRequest(String username, String password, String robotURL, RobotLibrary robotLibrary, Environments environments) {
        super(null, null, username, password);
        if (robotURL == null) {
            throw new NullPointerException();
        }
        _robotURL = robotURL;
        _robotLibrary = robotLibrary;
        _environments = environments != null ? environments : new Environments();
    }

    /**
     * Constructs an ExecuteRequest object according to the input parameters.
     */
    public ExecuteRequest(String username, String password, String robotURL, RobotLibrary robotLibrary, Environments environments, String projectName) {
        this(username, password, robotURL, robotLibrary, environments);
        _projectName = projectName;
    }

    /**
     * Constructs an ExecuteRequest object according to the input parameters.
     */
    public ExecuteRequest(String username, String password, String robotURL, RobotLibrary robotLibrary, Environments environments,
                          String projectName, String executionId) {
        this(username, password, robotURL, robotLibrary, environments);
        _projectName = projectName;
        _executionId = executionId;
    }

    /**
     * Package-private variant that records host name and IP address instead of credentials.
     */
    ExecuteRequest(String robotURL, RobotLibrary robotLibrary, Environments environments, String hostName, String ipAddress) {
        super(hostName, ipAddress);
        if (robotURL == null) {
            throw new NullPointerException();
        }
        _robotURL = robotURL;
        _robotLibrary = robotLibrary;
        _environments = environments != null ? environments : new Environments();
    }

    ExecuteRequest(String robotURL, RobotLibrary robotLibrary, Environments environments, String hostName, String ipAddress,
                   String username, String password, String projectName, String executionId) {
        // Full package-private form that sets host, IP and credentials in RQLRequest and both
        // optional strings here.
        super(hostName, ipAddress, username, password);
        if (robotURL == null) {
            throw new NullPointerException();
        }
        _robotURL = robotURL;
        _robotLibrary = robotLibrary;
        _environments = environments != null ? environments : new Environments();
        _projectName = projectName;
        _executionId = executionId;
    }

    public String getRobotURL() {
        return _robotURL;
    }

    public RobotLibrary getRobotLibrary() {
        return _robotLibrary;
    }

    public String getProjectName() {
        return _projectName;
    }

    /**
     * Returns RQLRequestFactory.EMPTY_RQL_OBJECTS rather than null when no InputObjectEnvironment
     * was added.
     */
    public RQLObjects getInputObjects() {
        InputObjectEnvironment inputObjectEnv =
            (InputObjectEnvironment) _environments.getEnvironmentByClass(InputObjectEnvironment.class);
        return inputObjectEnv != null ? inputObjectEnv.getInputObjects() : RQLRequestFactory.EMPTY_RQL_OBJECTS;
    }

    /**
     * These getters return what the class lookup yields, which can be null when that environment
     * type is absent, as the null check in getInputObjects shows.
     */
    public MessageEnvironment getMessageEnvironment() {
        return (MessageEnvironment) _environments.getEnvironmentByClass(MessageEnvironment.class);
    }

    public DatabaseEnvironment getDatabaseEnvironment() {
        return (DatabaseEnvironment) _environments.getEnvironmentByClass(DatabaseEnvironment.class);
    }

    public CommonRobotEnvironment getCommonRobotEnvironment() {
        return (CommonRobotEnvironment) _environments.getEnvironmentByClass(CommonRobotEnvironment.class);
    }

    public ResourceEnvironment getResourceEnvironment() {
        return (ResourceEnvironment) _environments.getEnvironmentByClass(ResourceEnvironment.class);
    }

    public Environments getEnvironments() {
        return _environments;
    }

    public String getExecutionId() {
        return _executionId;
    }

    public void setExecutionId(String executionId) {
        // Changes a field that takes part in equals and hashCode, so a request already stored in a
        // hash-based collection is found under a different hash after this call.
        _executionId = executionId;
        // the execution id takes part in the hash code
        _hashCache = null;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The superclass check runs first, so RQLRequest fields must match before any field here
        // is compared.
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof ExecuteRequest)) {
            return false;
        }

        ExecuteRequest other = (ExecuteRequest) obj;
        // Username and password use EqualsUtil.emptyEqualsNull, while every other field uses
        // EqualsUtil.equal.
        return EqualsUtil.equal(getRobotURL(), other.getRobotURL()) &&
            EqualsUtil.equal(getRobotLibrary(), other.getRobotLibrary()) &&
            EqualsUtil.equal(getEnvironments(), other.getEnvironments()) &&
            EqualsUtil.emptyEqualsNull(getUsername(), other.getUsername()) &&
            EqualsUtil.emptyEqualsNull(getPassword(), other.getPassword()) &&
            EqualsUtil.equal(getProjectName(), other.getProjectName()) &&
            EqualsUtil.equal(getExecutionId(), other.getExecutionId());
    }

    public int hashCode() {
        // Each part is combined with XOR; the first computed value is kept until setExecutionId
        // clears it.
        if (_hashCache == null) {
            _hashCache = super.hashCode() ^
                HashCodeUtil.hashCode(getRobotURL()) ^
                HashCodeUtil.hashCode(getRobotLibrary()) ^
                HashCodeUtil.hashCode(getEnvironments()) ^
                HashCodeUtil.hashCode(getUsername()) ^
                HashCodeUtil.hashCode(getPassword()) ^
                HashCodeUtil.hashCode(getProjectName())^
                HashCodeUtil.hashCode(getExecutionId());
        }
        return _hashCache;
    }

    public String toString() {
        // Username, password and project name are left out of this text, and host and IP come from
        // RQLRequest.
        return "ExecuteRequest(robotUrl=" + getRobotURL() +
            ", robotLibrary=" + (getRobotLibrary() == null ? "(unspecified)" : getRobotLibrary().toString()) +
            ", environments=" + getEnvironments() +
            ", ipAddress=" + getIPAddress() +
            ", hostName=" + getHostName() +
            ", executionId=" +getExecutionId() +
            ')';
    }

}
