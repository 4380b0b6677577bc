/*
 * Immutable robot response that carries one free-text message on top of the date and robot
 * identity fields from RobotResponse. equals requires the inherited fields to match and then
 * compares the messages with EqualsUtil, which handles null. hashCode XORs the message hash into
 * the inherited hash.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

import java.util.Date;

/**
 * Generic robot response containing an unstructured text message.
 */
public final class RobotMessageResponse extends RobotResponse {

    private static final long serialVersionUID = -948348956120432897L;

    private final String _message;

    public RobotMessageResponse(Date date, String robotFileURL, String executionId, int robotRunId, int robotId, String message) {
        super(date, robotFileURL, executionId, robotRunId, robotId);
        // The message is not checked for null.
        _message = message;
    }

    public String getMessage() {
        return _message;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The superclass comparison covers the date, URL, execution id and both integer ids before
        // the message is compared.
        if (!(super.equals(obj))) {
            return false;
        }
        if (!(obj instanceof RobotMessageResponse)) {
            return false;
        }
        final RobotMessageResponse other = (RobotMessageResponse) obj;
        return (EqualsUtil.equal(getMessage(), other.getMessage()));
    }

    @Override
    public int hashCode() {
        return (super.hashCode() ^ HashCodeUtil.hashCode(getMessage()));
    }

    @Override
    public String toString() {
        // The message is quoted so that its exact bounds, including surrounding spaces, show in
        // the output.
        return ("RobotMessageResponse(" + "date=" + getDate() + "," + "robotFileURL=" + getRobotURL() + "," + "executionId=" + getExecutionId() + "," + "robotRunId=" + getRobotRunId() + "," + "robotId=" + getRobotId() + "," + "message=\"" + getMessage() + "\")");
    }

}
