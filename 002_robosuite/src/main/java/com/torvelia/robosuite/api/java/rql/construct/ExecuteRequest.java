/*
 * Builds an immutable request to run the robot at a URL, optionally with a robot library, project
 * name, execution id and credentials. The robot's inputs, message environment and common robot
 * environment are all stored in one Environments collection. The getters look each of them up in
 * that collection by class. The many constructors either wrap the separate pieces into that
 * collection or take a ready-made Environments, and all of them reject a null URL. Equality and
 * hashing cover every field and also call the superclass, and the hash is cached after first use.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

import java.util.ArrayList;
import java.util.List;

public final class ExecuteRequest extends RQLRequest {

    private static final long serialVersionUID = 8644728720272590338L;
    
    /**
     * Never null once construction finishes, because every constructor that assigns it throws
     * NullPointerException first, and the rest delegate to one that does.
     */
    private String _robotURL;
    private RobotLibrary _robotLibrary;
    /**
     * Never null: the constructors either build a new Environments or substitute an empty one for
     * a null argument, so the lookups in the getters can always call it.
     */
    private Environments _environments;
    /**
     * Stays null unless a constructor that takes a project name sets it.
     */
    private String _projectName = null;
    /**
     * Stays null unless a constructor that takes an execution id sets it.
     */
    private String _executionId = null;
    
    // Lazily computed hash code for this object.
    private transient Integer _hashCache = null;

    public ExecuteRequest(String robotURL) {
        // The cast picks the overload ending in CommonRobotEnvironment. Without it, five nulls
        // after a String would also fit the (username, password, robotURL, library, Environments)
        // overload.
        this(robotURL, null, null, null, (CommonRobotEnvironment)null);
    }

    public ExecuteRequest(String robotURL, RQLObjects inputObjects) {
        // Resolves to the seven-argument overload below, because the second argument is typed
        // RQLObjects and not String. Host, IP, username and password all end up null.
        this(robotURL, inputObjects, null, null, null, null, null);
    }

    public ExecuteRequest(String robotURL, RQLObjects inputObjects, RobotLibrary robotLibrary) {
        this(robotURL, inputObjects, robotLibrary, null, null, null, null);
    }

    public ExecuteRequest(String robotURL, RQLObjects inputObjects, RobotLibrary robotLibrary, String username, String password) {
        // Passes a null project name, so this reaches the eight-argument overload, which sets only
        // credentials and project name.
        this(robotURL, inputObjects, robotLibrary, null, null, username, password, null);
    }

    public ExecuteRequest(String robotURL, RQLObjects inputObjects, RobotLibrary robotLibrary, MessageEnvironment messageEnvironment, CommonRobotEnvironment commonRobotEnvironment) {
        this(robotURL, inputObjects, robotLibrary, messageEnvironment, commonRobotEnvironment, null, null, null);
    }

    public ExecuteRequest(String robotURL, RQLObjects inputObjects, RobotLibrary robotLibrary, MessageEnvironment messageEnvironment, CommonRobotEnvironment commonRobotEnvironment, String username, String password) {
        // Host name and IP address are always null on this path, and only the credentials reach
        // the superclass.
        super((String)null, (String)null, username, password);
        // validate non-null parameters
        if (robotURL == null) {
            throw new NullPointerException();
        }
        _robotURL = robotURL;
        _robotLibrary = robotLibrary;
        // The list order is input objects, then the message environment, then the common
        // environment. Null pieces are skipped, so no InputObjectEnvironment is added when
        // inputObjects is null and getInputObjects then falls back to the empty set.
        List environments = new ArrayList();                           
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

    public ExecuteRequest(String robotURL, RQLObjects inputObjects, RobotLibrary robotLibrary, MessageEnvironment messageEnvironment, CommonRobotEnvironment commonRobotEnvironment, String username, String password, String projectName) {
        // Delegates first so that the URL check and the environment building happen before the
        // project name is stored.
        this(robotURL, inputObjects, robotLibrary, messageEnvironment, commonRobotEnvironment, username, password);
        _projectName = projectName;
    }

    public ExecuteRequest(String robotURL, RQLObjects inputObjects, RobotLibrary robotLibrary, MessageEnvironment messageEnvironment, CommonRobotEnvironment commonRobotEnvironment, String username, String password, String projectName, String executionId) {
        this(robotURL, inputObjects, robotLibrary, messageEnvironment, commonRobotEnvironment, username, password);
        _projectName = projectName;
        _executionId = executionId;
    }

    /**
     * Has no explicit super call, so the implicit no-argument superclass constructor runs and no
     * host, IP or credentials are passed on.
     */
    public ExecuteRequest(String robotURL, RobotLibrary robotLibrary, Environments environments) {
        // validate non-null parameters
        if (robotURL == null) {
            throw new NullPointerException();
        }
        _robotURL = robotURL;
        _robotLibrary = robotLibrary;
        _environments = (environments != null ? environments : new Environments());
    }

    public ExecuteRequest(String username, String password, String robotURL, RobotLibrary robotLibrary, Environments environments) {
        super((String)null, (String)null, username, password);
        // validate non-null parameters
        if (robotURL == null) {
            throw new NullPointerException();
        }
        _robotURL = robotURL;
        _robotLibrary = robotLibrary;
        _environments = (environments != null ? environments : new Environments());
    }

    public ExecuteRequest(String username, String password, String robotURL, RobotLibrary robotLibrary, Environments environments, String projectName) {
        this(username, password, robotURL, robotLibrary, environments);
        _projectName = projectName;
    }

    public ExecuteRequest(String username, String password, String robotURL, RobotLibrary robotLibrary, Environments environments, String projectName, String executionId) {
        this(username, password, robotURL, robotLibrary, environments);
        _projectName = projectName;
        _executionId = executionId;
    }

    /**
     * Package-private: it is the only overload that sets host and IP without credentials.
     */
    ExecuteRequest(String robotURL, RobotLibrary robotLibrary, Environments environments, String hostName, String ipAddress) {
        super(hostName, ipAddress);
        
        // validate non-null parameters
        if (robotURL == null) {
            throw new NullPointerException();
        }

        // fill in members.
        _robotURL = robotURL;
        _robotLibrary = robotLibrary;
        _environments = (environments != null ? environments : new Environments());
    }

    ExecuteRequest(String robotURL, RobotLibrary robotLibrary, Environments environments, String hostName, String ipAddress, String username, String password, String projectName, String executionId) {
        super(hostName, ipAddress, username, password);

        // validate non-null parameters
        if (robotURL == null) {
            throw new NullPointerException();
        }

        // fill in members.
        _robotURL = robotURL;
        _robotLibrary = robotLibrary;
        _environments = (environments != null ? environments : new Environments());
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

    public RQLObjects getInputObjects() {
        InputObjectEnvironment inputObjectEnv =
            (InputObjectEnvironment)_environments.getEnvironmentByClass(InputObjectEnvironment.class);
        // Returns the shared empty RQLObjects when no input environment is present, instead of
        // null.
        return (inputObjectEnv != null ? inputObjectEnv.getInputObjects() : RQLRequestFactory.EMPTY_RQL_OBJECTS);
    }

    public MessageEnvironment getMessageEnvironment() {
        // Returns the lookup result unchanged, so unlike getInputObjects there is no default when
        // the environment is absent.
        return (MessageEnvironment)_environments.getEnvironmentByClass(MessageEnvironment.class);
    }

    public CommonRobotEnvironment getCommonRobotEnvironment() {
        return (CommonRobotEnvironment)_environments.getEnvironmentByClass(CommonRobotEnvironment.class);
    }
    
    public Environments getEnvironments() {
        return _environments;
    }

    public String getExecutionId() {
        return _executionId;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        // The superclass check runs before the type check, so a non-ExecuteRequest passed in is
        // rejected there or by the instanceof that follows.
        if (!super.equals(obj)) {
            return false;
        }
        
        if (!(obj instanceof ExecuteRequest)) {
            return false;
        }
        
        ExecuteRequest other = (ExecuteRequest) obj;
        
        return EqualsUtil.equal(this.getRobotURL(), other.getRobotURL()) &&
        EqualsUtil.equal(this.getRobotLibrary(), other.getRobotLibrary()) &&
        EqualsUtil.equal(this.getEnvironments(), other.getEnvironments()) &&
        EqualsUtil.emptyEqualsNull(this.getUsername(), other.getUsername()) &&
        EqualsUtil.emptyEqualsNull(this.getPassword(), other.getPassword()) &&
        EqualsUtil.equal(this.getProjectName(), other.getProjectName()) &&
        EqualsUtil.equal(this.getExecutionId(), other.getExecutionId());
    }
    
    public int hashCode() {
        // Computed only once. The fields are private and assigned only in constructors, so the
        // cached value stays valid. Because the cache field is transient, it comes back null after
        // deserialization and is recomputed.
        if (_hashCache == null) {
            // Combines the superclass hash with each field's hash by XOR.
            _hashCache = super.hashCode() ^
            HashCodeUtil.hashCode(this.getRobotURL()) ^
            HashCodeUtil.hashCode(this.getRobotLibrary()) ^
            HashCodeUtil.hashCode(this.getEnvironments()) ^
            HashCodeUtil.hashCode(this.getUsername()) ^
            HashCodeUtil.hashCode(this.getPassword()) ^
            HashCodeUtil.hashCode(this.getProjectName()) ^
            HashCodeUtil.hashCode(this.getExecutionId());
        }        
        return _hashCache.intValue();
    }

    public String toString() {
        // The output leaves out username, password and project name.
        return "ExecuteRequest(" +
            "robotUrl=" + getRobotURL() +
            ", robotLibrary=" + (getRobotLibrary() == null ? "(unspecified)" : getRobotLibrary().toString()) +
            ", environments=" + getEnvironments() +
            ", ipAddress=" + getIPAddress() +
            ", hostName=" + getHostName() +
            ", executionId=" + getExecutionId() +
            ')';
    }

}
