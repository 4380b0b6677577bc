/*
 * Holds a maximum execution time and two stop flags, defaulting to -1, true and true.
 * toCommonEnvironment turns them into a CommonRobotEnvironment. Request keeps one instance per
 * request and duplicates it through the copy constructor.
 */
package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.rql.construct.CommonRobotEnvironment;

public class RobotExecutionParameterBuilder {

    private int _maxExecutionTime = -1;

    private boolean _stopRobotOnApiException = true;
    private boolean _stopRobotIfConnectionLost = true;

    public RobotExecutionParameterBuilder() {

    }

    /**
     * Copy constructor
     */
    public RobotExecutionParameterBuilder(
            RobotExecutionParameterBuilder executionParameterBuilder) {
        // All three fields are copied, so changes to the new builder leave the source builder
        // untouched.
        this._maxExecutionTime = executionParameterBuilder._maxExecutionTime;
        this._stopRobotIfConnectionLost = executionParameterBuilder._stopRobotIfConnectionLost;
        this._stopRobotOnApiException = executionParameterBuilder._stopRobotOnApiException;
    }

    /**
     * No validation is done; any int, including the default -1, is passed on unchanged by
     * toCommonEnvironment.
     */
    public void setMaxExecutionTime(int seconds) {
        this._maxExecutionTime = seconds;
    }

    public int getMaxExecutionTime() {
        return _maxExecutionTime;
    }

    /**
     * Only the second argument and the last two come from this builder. Every other argument is a
     * fixed constant, identical on every call.
     */
    public CommonRobotEnvironment toCommonEnvironment() {
        return new CommonRobotEnvironment(false, _maxExecutionTime, -1,
                0, -1, true, -1,
                -1,
                -1,
                -1,
                -1,
                _stopRobotOnApiException, _stopRobotIfConnectionLost);
    }

    public void setStopRobotOnApiException(boolean b) {
        this._stopRobotOnApiException = b;
    }

    public void setStopRobotIfConnectionLost(boolean b) {
        this._stopRobotIfConnectionLost = b;
    }

    public boolean getStopRobotIfConnectionLost() {
        return _stopRobotIfConnectionLost;
    }

    public boolean getStopRobotOnApiException() {
        return _stopRobotOnApiException;
    }

}
