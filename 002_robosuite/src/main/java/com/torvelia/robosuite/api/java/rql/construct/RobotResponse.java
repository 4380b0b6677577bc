/*
 * Abstract base that adds a robot URL, an execution id, a run id and a robot id to the date held
 * by RQLResponse. Its constructor is package-private, so only classes in this package can extend
 * it. equals forms a chain: RQLResponse's check runs first, then an instanceof test, then the four
 * robot fields are compared. Subclasses call this equals before comparing their own fields, and
 * hashCode XORs the same four fields into the inherited hash.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

import java.util.Date;

/**
 * Abstract base class for RQL robot responses.
 * The constructor is package-private, so all subclasses are defined in this package.
 */
public abstract class RobotResponse extends RQLResponse {

    private static final long serialVersionUID = 9176418180953176472L;

    private final String _robotURL;
    private final String _executionId;
    private final int _robotRunId;
    private final int _robotId;

    /**
     * The two strings may be null and the integer ids are stored without any range check.
     */
    RobotResponse(Date date, String robotURL, String executionId, int robotRunId, int robotId) {
        super(date);
        _robotURL = robotURL;
        _executionId = executionId;
        _robotRunId = robotRunId;
        _robotId = robotId;
    }

    public String getRobotURL() {
        return _robotURL;
    }

    public String getExecutionId() {
        return _executionId;
    }

    /**
     * Integer identifier of the robot execution instance.
     */
    public int getRobotRunId() {
        return _robotRunId;
    }

    /**
     * Integer identifier of the robot.
     */
    public int getRobotId() {
        return _robotId;
    }

    @Override
    public boolean equals(Object obj) {
        // There is no this == obj shortcut here, since the concrete subclasses test that before
        // calling in.
        if (!(super.equals(obj))) {
            return false;
        }
        // This instanceof test guards the cast below, in case the RQLResponse check accepts other
        // response types.
        if (!(obj instanceof RobotResponse)) {
            return false;
        }
        final RobotResponse other = (RobotResponse) obj;
        // The integer ids are compared with ==, and the strings go through EqualsUtil so that two
        // nulls count as equal.
        return (EqualsUtil.equal(getRobotURL(), other.getRobotURL()) && EqualsUtil.equal(getExecutionId(), other.getExecutionId()) && getRobotRunId() == other.getRobotRunId() && getRobotId() == other.getRobotId());
    }

    @Override
    public int hashCode() {
        // The hash folds in the same four fields that equals compares, which keeps the two methods
        // consistent.
        return (super.hashCode() ^ HashCodeUtil.hashCode(getRobotURL()) ^ HashCodeUtil.hashCode(getExecutionId()) ^ HashCodeUtil.hashCode(getRobotRunId()) ^ HashCodeUtil.hashCode(getRobotId()));
    }

    @Override
    public String toString() {
        return ("RobotResponse(" + "date=" + getDate() + ", " + "robotFileURL=" + getRobotURL() + ", " + "executionId=" + getExecutionId() + ", " + "robotRunId=" + getRobotRunId() + ", " + "robotId=" + getRobotId() + ')');
    }

}
