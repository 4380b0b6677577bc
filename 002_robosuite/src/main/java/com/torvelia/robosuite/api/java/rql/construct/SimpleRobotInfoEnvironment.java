package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

/**
 * An immutable <code>RobotInfoEnvironment</code>
 * implementation holding a robot name and a robot run ID.
 */
public final class SimpleRobotInfoEnvironment
        implements RobotInfoEnvironment
{
    /**
     * Kept fixed so that previously serialized instances still deserialize.
     */
    private static final long serialVersionUID = 7560805494512988007L;
    /**
     * null is not a compile-time constant, so readers of this field see changes without
     * recompiling. DEFAULT_ROBOT_RUN_ID is an int constant copied into calling classes at compile
     * time, so changing it needs those classes recompiled.
     */
    public static final String DEFAULT_ROBOT_NAME = null;
    public static final int DEFAULT_ROBOT_RUN_ID = 0;

    private final String _robotName;
    private final int _robotRunId;

    /**
     * Constructs a new <code>SimpleRobotInfoEnvironment</code>
     * object with the specified <code>robotName</code> and
     * <code>robotRunId</code>.
     * @param robotName a robot name or <code>null</code>
     * @param robotRunId a robot run ID
     */
    public SimpleRobotInfoEnvironment(String robotName, int robotRunId)
    {
        // Neither value is checked: robotName may be null and robotRunId may be any int, negative
        // included.
        _robotName = robotName;
        _robotRunId = robotRunId;
    }

    /**
     * Constructs a new <code>SimpleRobotInfoEnvironment</code>
     * object with the {@linkplain #DEFAULT_ROBOT_NAME default
     * robot name} and {@linkplain #DEFAULT_ROBOT_RUN_ID default
     * run ID}.
     */
    public SimpleRobotInfoEnvironment()
    {
        // Gives a null name and run ID 0.
        this(DEFAULT_ROBOT_NAME, DEFAULT_ROBOT_RUN_ID);
    }

    /**
     * Returns the name of the robot.
     */
    public String getRobotName()
    {
        return _robotName;
    }

    /**
     * Returns the run ID of the robot.
     */
    public int getRobotRunId()
    {
        return _robotRunId;
    }

    /**
     * Compares this <code>SimpleRobotInfoEnvironment</code>
     * object against the specified object.  The result is
     * <code>true</code> if and only if the argument is not
     * <code>null</code> and is a <code>SimpleRobotInfoEnvironment</code>
     * object with matching names and run IDs.
     * @param obj an <code>Object</code>
     * @return <code>true</code> if and only if the parameter
     * is a <code>SimpleRobotInfoEnvironment</code> object with
     * matching names and run IDs
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        else if (!(obj instanceof SimpleRobotInfoEnvironment))
            return false;
        else
        {
            SimpleRobotInfoEnvironment other = (SimpleRobotInfoEnvironment)obj;
            // Both name and run ID must match, so the same name with run IDs 0 and 1 is unequal.
            return EqualsUtil.equal(getRobotName(), other.getRobotName()) &&
                   getRobotRunId() == other.getRobotRunId();
        }
    }

    /**
     * Returns a hash code based on the robot name and run identifier.
     */
    public int hashCode()
    {
        // Uses the same two fields as equals, so equal objects hash alike.
        return HashCodeUtil.hashCode(getRobotName()) ^
               HashCodeUtil.hashCode(getRobotRunId());
    }

    /**
     * Returns a simple string representation of this
     * <code>SimpleRobotInfoEnvironment</code> object.
     */
    public String toString()
    {
        return "SimpleRobotInfoEnvironment(robotName=" +
                getRobotName() +
                ", robotRunId=" +
                getRobotRunId() +
                ')';
    }
}
