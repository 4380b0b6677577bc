/*
 * Immutable robot response that wraps one extracted RQLObject together with the date and robot
 * identity fields. Unlike its sibling responses, the constructor rejects a null object, so
 * getOutputObject never returns null. equals and hashCode extend the superclass versions with the
 * object's own equality and hash.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

import java.util.Date;

/**
 * Response containing an extracted object.
 */
public final class RobotOutputObjectResponse extends RobotResponse {

    private static final long serialVersionUID = -8216755602877656977L;

    private final RQLObject _outputObject;

    public RobotOutputObjectResponse(Date date, String robotURL, String executionId, int robotRunId, int robotId, RQLObject outputObject) {
        super(date, robotURL, executionId, robotRunId, robotId);
        // The check runs after the superclass constructor, and a null object throws
        // NullPointerException with no message.
        if (outputObject == null) {
            throw new NullPointerException();
        }
        _outputObject = outputObject;
    }

    public RQLObject getOutputObject() {
        return _outputObject;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(super.equals(obj))) {
            return false;
        }
        if (!(obj instanceof RobotOutputObjectResponse)) {
            return false;
        }
        final RobotOutputObjectResponse other = (RobotOutputObjectResponse) obj;
        // Equality of the extracted object rests on RQLObject's own equals, reached through
        // EqualsUtil.
        return (EqualsUtil.equal(getOutputObject(), other.getOutputObject()));
    }

    @Override
    public int hashCode() {
        return (super.hashCode() ^ HashCodeUtil.hashCode(getOutputObject()));
    }

    @Override
    public String toString() {
        // The object is labelled extractedObject here, not outputObject.
        return ("RobotOutputObjectResponse(" + "date=" + getDate() + "," + "robotFileURL=" + getRobotURL() + "," + "executionId=" + getExecutionId() + "," + "robotRunId=" + getRobotRunId() + "," + "robotId=" + getRobotId() + "," + "extractedObject=" + getOutputObject() + ")");
    }

}
