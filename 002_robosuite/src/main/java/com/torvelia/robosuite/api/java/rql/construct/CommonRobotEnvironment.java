package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;

/**
 * The common limits and stop conditions of a robot environment.
 *
 **/
public final class CommonRobotEnvironment implements Environment {
    /**
     * Changing this value stops previously serialized instances from being read back, because
     * Environment extends Serializable.
     */
    private static final long serialVersionUID = 7987091371328297937L;

    /**
     * Whether to bypass the object refinder by default.
     *
     **/
    public static final boolean DEFAULT_BYPASS_OBJECT_REFINDER = false;
    /**
     * Default total time limit of 1 day.
     */
    public static final int DEFAULT_TOTAL_TIME_LIMIT = 86400;
    /**
     * Default object time limit of 10 minutes.
     */
    public static final int DEFAULT_OBJECT_TIME_LIMIT = 600;
    /**
     * Default minimum objects limit.
     */
    public static final int DEFAULT_MIN_OBJECTS_LIMIT = 1;
    /**
     * Default maximum objects limit.
     */
    public static final int DEFAULT_MAX_OBJECTS_LIMIT = 1000000;
    /**
     * Whether by default the robot should stop when we have reached the max
     * object limit.
     */
    public static final boolean DEFAULT_STOP_ROBOT_WHEN_MAX_OBJECT = false;
    /**
     * Default is unlimited emails.
     */
    public static final int DEFAULT_MAX_EMAILS = -1;
    /**
     * Default is unlimited JavaScript instructions.
     */
    public static final int DEFAULT_MAX_JAVA_SCRIPT_INSTRUCTIONS = -1;
    /**
     * Default is unlimited HTTP requests.
     */
    public static final int DEFAULT_MAX_HTTP_REQUESTS = -1;
    /**
     * By default we have no limit to the number of bytes loaded from the
     * internet or elsewhere.
     */
    public static final int DEFAULT_MAX_LOADED_BYTES = -1;
    /**
     * By default we have no limit to the number of steps a robot may execute.
     *
     */
    public static final int DEFAULT_MAX_EXECUTED_STEPS = -1;

    /**
     * Every field is final and is assigned only in the thirteen-argument constructor, so an
     * instance never changes once built.
     */
    private final boolean _bypassObjectRefinder;
    private final int _totalTimeLimit;
    private final int _objectTimeLimit;
    private final int _minObjectsLimit;
    private final int _maxObjectsLimit;
    private final boolean _stopRobotWhenMaxObject;
    private final int _maxEmails;
    private final int _maxJavaScriptInstructions;
    private final int _maxHttpRequests;
    private final int _maxLoadedBytes;
    private final int _maxExecutedSteps;
    private final boolean _stopOnAPIException;
    private final boolean _stopIfConnectionLost;

    /**
     * Create a <code>CommonRobotEnvironment</code> via defaults.
     *
     **/
    public CommonRobotEnvironment() {
        // This chains through the five-argument constructor, so the result equals an instance
        // built from all the DEFAULT_ constants with both stop flags false.
        this(
            DEFAULT_BYPASS_OBJECT_REFINDER,
            DEFAULT_TOTAL_TIME_LIMIT,
            DEFAULT_OBJECT_TIME_LIMIT,
            DEFAULT_MIN_OBJECTS_LIMIT,
            DEFAULT_MAX_OBJECTS_LIMIT);
    }

    /**
     * Create a <code>CommonRobotEnvironment</code>.
     *
     * @param bypassObjectRefinder whether to suppress the Object Refinder
     * algorithm.
     * @param totalTimeLimit the total time limit (in seconds).
     * @param objectTimeLimit the object time limit (in seconds).
     * @param minObjectsLimit the minimum objects limit.
     * @param maxObjectsLimit the maximum objects limit.
     *
     **/
    public CommonRobotEnvironment(
        boolean bypassObjectRefinder,
        int totalTimeLimit,
        int objectTimeLimit,
        int minObjectsLimit,
        int maxObjectsLimit)
    {
        // The two trailing false values are stopOnAPIException and stopIfConnectionLost, which
        // have no DEFAULT_ constants. Arguments are positional and most are int, so swapping two
        // limits still compiles.
        this(
            bypassObjectRefinder,
            totalTimeLimit,
            objectTimeLimit,
            minObjectsLimit,
            maxObjectsLimit,
            DEFAULT_STOP_ROBOT_WHEN_MAX_OBJECT,
            DEFAULT_MAX_EMAILS,
            DEFAULT_MAX_JAVA_SCRIPT_INSTRUCTIONS,
            DEFAULT_MAX_HTTP_REQUESTS,
            DEFAULT_MAX_LOADED_BYTES,
            DEFAULT_MAX_EXECUTED_STEPS,
            false,
            false);
    }

    /**
     * Create a <code>CommonRobotEnvironment</code>.
     *
     * @param bypassObjectRefinder whether to suppress the Object Refinder
     * algorithm.
     * @param totalTimeLimit the total time limit (in seconds).
     * @param objectTimeLimit the object time limit (in seconds).
     * @param minObjectsLimit the minimum objects limit.
     * @param maxObjectsLimit the maximum objects limit.
     * @param stopRobotWhenMaxObject whether to stop the robot when we have
     * reached the max object limit.
     * @param maxEmails the maximum number of emails
     * @param maxJavaScriptInstructions the max number of JavaScript
     * instructions a robot can execute
     * @param maxHttpRequests the max number of HTTP requests
     * @param maxLoadedBytes the max number of bytes a robot can load from the
     * internet or elsewhere
     * @param maxExecutedSteps the max number of steps
     * @param stopOnAPIException whether the robot should stop on an API
     * exception.
     * @param stopIfConnectionLost whether the robot should stop if the
     * connection is lost.
     *
     **/
    public CommonRobotEnvironment(
        boolean bypassObjectRefinder,
        int totalTimeLimit,
        int objectTimeLimit,
        int minObjectsLimit,
        int maxObjectsLimit,
        boolean stopRobotWhenMaxObject,
        int maxEmails,
        int maxJavaScriptInstructions,
        int maxHttpRequests,
        int maxLoadedBytes,
        int maxExecutedSteps,
        boolean stopOnAPIException,
        boolean stopIfConnectionLost)
    {
        // Nothing is validated: zero or negative limits are stored as given. The DEFAULT_
        // constants use -1 to mean unlimited.
        _bypassObjectRefinder = bypassObjectRefinder;
        _totalTimeLimit = totalTimeLimit;
        _objectTimeLimit = objectTimeLimit;
        _minObjectsLimit = minObjectsLimit;
        _maxObjectsLimit = maxObjectsLimit;
        _stopRobotWhenMaxObject = stopRobotWhenMaxObject;
        _maxEmails = maxEmails;
        _maxJavaScriptInstructions = maxJavaScriptInstructions;
        _maxHttpRequests = maxHttpRequests;
        _maxLoadedBytes = maxLoadedBytes;
        _maxExecutedSteps = maxExecutedSteps;
        _stopOnAPIException = stopOnAPIException;
        _stopIfConnectionLost = stopIfConnectionLost;
    }

    /**
     * Get whether to suppress the Object Refinder algorithm.
     *
     **/
    public boolean getBypassObjectRefinder() {
        return _bypassObjectRefinder;
    }

    /**
     * Get the total time limit (in seconds).
     *
     **/
    public int getTotalTimeLimit() {
        return _totalTimeLimit;
    }

    /**
     * Get the object time limit (in seconds).
     *
     **/
    public int getObjectTimeLimit() {
        return _objectTimeLimit;
    }

    /**
     * Get the minimum objects limit.
     *
     **/
    public int getMinObjectsLimit() {
        return _minObjectsLimit;
    }

    /**
     * Get the maximum objects limit.
     *
     **/
    public int getMaxObjectsLimit() {
        return _maxObjectsLimit;
    }

    /**
     * Get whether to stop the robot when we have reached the max object limit.
     *
     **/
    public boolean getStopRobotWhenMaxObject() {
        return _stopRobotWhenMaxObject;
    }

    /**
     * Get the maximum number of emails
     *
     **/
    public int getMaxEmails() {
        return _maxEmails;
    }

    /**
     * Get the maximum number of JavaScript instructions
     *
     **/
    public int getMaxJavaScriptInstructions() {
        return _maxJavaScriptInstructions;
    }

    /**
     * Get the maximum number of HTTP requests
     *
     **/
    public int getMaxHttpRequests() {
        return _maxHttpRequests;
    }

    /**
     * Get the maximum number of bytes a robot can load from the internet or
     * elsewhere.
     *
     **/
    public int getMaxLoadedBytes() {
        return _maxLoadedBytes;
    }

    /**
     * Get the maximum number of steps
     *
     **/
    public int getMaxExecutedSteps() {
        return _maxExecutedSteps;
    }

    /**
     * Get whether the robot should stop on an API exception.
     *
     **/
    public boolean getStopOnAPIException() {
        return _stopOnAPIException;
    }

    /**
     * Get whether the robot should stop if the connection is lost.
     *
     **/
    public boolean getStopIfConnectionLost() {
        return _stopIfConnectionLost;
    }

    /**
     * Compare two things for equality.
     * @return <code>true</code> if this is that;
     *         <code>false</code> otherwise.
     **/
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The instanceof test also rejects null. The class is final, so no subclass can break
        // symmetry.
        if (!(obj instanceof CommonRobotEnvironment)) {
            return false;
        }
        CommonRobotEnvironment other = (CommonRobotEnvironment) obj;
        // All thirteen fields take part. A field added to the class must be added here and in
        // hashCode, or equal objects could hash differently.
        return (this.getBypassObjectRefinder() == other.getBypassObjectRefinder())
            && (this.getTotalTimeLimit() == other.getTotalTimeLimit())
            && (this.getObjectTimeLimit() == other.getObjectTimeLimit())
            && (this.getMinObjectsLimit() == other.getMinObjectsLimit())
            && (this.getMaxObjectsLimit() == other.getMaxObjectsLimit())
            && (this.getStopRobotWhenMaxObject() == other.getStopRobotWhenMaxObject())
            && (this.getMaxEmails() == other.getMaxEmails())
            && (this.getMaxJavaScriptInstructions() == other.getMaxJavaScriptInstructions())
            && (this.getMaxHttpRequests() == other.getMaxHttpRequests())
            && (this.getMaxLoadedBytes() == other.getMaxLoadedBytes())
            && (this.getMaxExecutedSteps() == other.getMaxExecutedSteps())
            && (this.getStopIfConnectionLost() == other.getStopIfConnectionLost())
            && (this.getStopOnAPIException() == other.getStopOnAPIException());
    }

    public int hashCode() {
        // The hash starts at 17, and each field hash is added and then multiplied by 37 before the
        // next one. After the first field it is 17 + h(bypass), then times 37. Int overflow wraps
        // silently, which is harmless for a hash. The field order differs from equals, which only
        // changes the value, not its consistency with equals.
        int hash = 17;
        hash += HashCodeUtil.hashCode(this.getBypassObjectRefinder());
        hash *= 37;
        hash += HashCodeUtil.hashCode(this.getTotalTimeLimit());
        hash *= 37;
        hash += HashCodeUtil.hashCode(this.getObjectTimeLimit());
        hash *= 37;
        hash += HashCodeUtil.hashCode(this.getMinObjectsLimit());
        hash *= 37;
        hash += HashCodeUtil.hashCode(this.getMaxObjectsLimit());
        hash *= 37;
        hash += HashCodeUtil.hashCode(this.getStopRobotWhenMaxObject());
        hash *= 37;
        hash += HashCodeUtil.hashCode(this.getMaxEmails());
        hash *= 37;
        hash += HashCodeUtil.hashCode(this.getMaxJavaScriptInstructions());
        hash *= 37;
        hash += HashCodeUtil.hashCode(this.getMaxHttpRequests());
        hash *= 37;
        hash += HashCodeUtil.hashCode(this.getMaxLoadedBytes());
        hash *= 37;
        hash += HashCodeUtil.hashCode(this.getMaxExecutedSteps());
        hash *= 37;
        hash += HashCodeUtil.hashCode(this.getStopOnAPIException());
        hash *= 37;
        hash += HashCodeUtil.hashCode(this.getStopIfConnectionLost());
        return hash;
    }

    /**
     * Get a String representation.
     *
     **/
    public String toString() {
        // The last two labels, stopRobotOnAPIException and stopRobotIfClientDies, differ from the
        // field and getter names. Anything that reads this text depends on those labels.
        return "CommonRobotEnvironment{"
            + "bypassObjectRefinder=" + _bypassObjectRefinder
            + ", totalTimeLimit=" + _totalTimeLimit
            + ", objectTimeLimit=" + _objectTimeLimit
            + ", minObjectsLimit=" + _minObjectsLimit
            + ", maxObjectsLimit=" + _maxObjectsLimit
            + ", stopRobotWhenMaxObject=" + _stopRobotWhenMaxObject
            + ", maxEmails=" + _maxEmails
            + ", maxJavaScriptInstructions=" + _maxJavaScriptInstructions
            + ", maxHttpRequests=" + _maxHttpRequests
            + ", maxLoadedBytes=" + _maxLoadedBytes
            + ", maxExecutedSteps=" + _maxExecutedSteps
            + ", stopRobotOnAPIException=" + _stopOnAPIException
            + ", stopRobotIfClientDies=" + _stopIfConnectionLost
            + '}';
    }

}
