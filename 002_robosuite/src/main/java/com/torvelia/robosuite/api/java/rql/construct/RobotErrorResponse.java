/*
 * Immutable robot-failure response that adds an error message, a location description and a
 * location code to the date and robot identity fields held by RobotResponse. The three strings are
 * stored as given and read back through plain getters. equals first runs the superclass chain, so
 * the date and robot fields must match, and then compares the three strings with EqualsUtil, which
 * handles null. hashCode XORs the inherited hash with each string's hash, so objects that are
 * equal hash alike.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

import java.util.Date;

/**
 * Response containing details of a robot execution failure.
 */
public final class RobotErrorResponse extends RobotResponse implements ErrorResponse {

    private static final long serialVersionUID = -2784372569057518328L;

    private final String _errorMessage;
    private final String _errorLocation;
    private final String _errorLocationCode;

    /**
     * None of the three error strings is checked for null. The superclass constructor stores the
     * date, URL, execution id and both integer ids before these assignments run.
     */
    public RobotErrorResponse(Date date, String robotFileURL, String executionId, int robotRunId, int robotId, String errorMessage, String errorLocation, String errorLocationCode) {
        super(date, robotFileURL, executionId, robotRunId, robotId);
        _errorMessage = errorMessage;
        _errorLocation = errorLocation;
        _errorLocationCode = errorLocationCode;
    }

    /**
     * Error message.
     */
    public String getErrorMessage() {
        return _errorMessage;
    }

    /**
     * Description of where the error occurred.
     */
    public String getErrorLocation() {
        return _errorLocation;
    }

    /**
     * Code of where the error occurred.
     */
    public String getErrorLocationCode() {
        return _errorLocationCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Because the superclass check comes first, two errors with the same message but different
        // robot run ids are unequal.
        if (!(super.equals(obj))) {
            return false;
        }
        if (!(obj instanceof RobotErrorResponse)) {
            return false;
        }
        final RobotErrorResponse other = (RobotErrorResponse) obj;
        return (EqualsUtil.equal(getErrorMessage(), other.getErrorMessage()) && EqualsUtil.equal(getErrorLocation(), other.getErrorLocation()) && EqualsUtil.equal(getErrorLocationCode(), other.getErrorLocationCode()));
    }

    @Override
    public int hashCode() {
        // Each field that equals compares is folded in here, which keeps hashCode consistent with
        // equals.
        return (super.hashCode() ^ HashCodeUtil.hashCode(getErrorMessage()) ^ HashCodeUtil.hashCode(getErrorLocation()) ^ HashCodeUtil.hashCode(getErrorLocationCode()));
    }

    @Override
    public String toString() {
        // Only the error message is wrapped in double quotes, so leading or trailing spaces in it
        // stay visible in logs.
        return ("RobotErrorResponse(" + "date=" + getDate() + "," + "robotFileURL=" + getRobotURL() + "," + "executionId=" + getExecutionId() + "," + "robotRunId=" + getRobotRunId() + "," + "robotId=" + getRobotId() + "," + "errorMessage=\"" + getErrorMessage() + "\"," + "errorLocation= " + getErrorLocation() + "," + "errorLocationCode=" + getErrorLocationCode() + ")");
    }

}
