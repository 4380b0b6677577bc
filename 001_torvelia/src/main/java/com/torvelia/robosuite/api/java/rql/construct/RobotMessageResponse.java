/*
 * Carries a free-form message sent from inside a robot, together with the date, robot URL,
 * execution id, run id and robot id held by RobotResponse; equality, hashing and the text form
 * extend the superclass versions with this one string.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import java.util.Date;

/**
 * Represents a message sent from within a robot and returned
 * with a certain robot identifier within an RQL response.
 */
public final class RobotMessageResponse extends RobotResponse {
  private static final long serialVersionUID = -948348956120432897L;

  /**
   * Underlying message
   */
  private final String _message;

  /**
   * Hands the shared values to the superclass first, then stores the message unchanged.
   */
  public RobotMessageResponse(
      Date date,
      String robotFileURL,
      String executionId,
      int robotRunId,
      int robotId,
      String message) {
    super(date, robotFileURL, executionId, robotRunId, robotId);
    _message = message;

  }

  /**
   * @return the message string.
   */
  public String getMessage() {
    return _message;
  }

  /**
   * Equal only when super.equals passes, obj is a RobotMessageResponse, which the cast needs, and
   * both messages match through EqualsUtil.equal.
   */
  public boolean equals(Object obj) {
    if (this == obj)
      return true;

    if (!super.equals(obj))
      return false;

    if (!(obj instanceof RobotMessageResponse))
      return false;

    RobotMessageResponse other = (RobotMessageResponse)obj;

    return (
        com.torvelia.robosuite.api.java.util.EqualsUtil.equal(
            getMessage(), other.getMessage()));

  }

  /**
   * XORs the superclass hash with the message hash, matching the fields used by equals.
   */
  public int hashCode() {
    return (
        super.hashCode() ^
            com.torvelia.robosuite.api.java.util.HashCodeUtil
                .hashCode(getMessage()));

  }

  public String toString() {
    return "RobotMessageResponse(date=" +
        getDate() +
        ',' +
        "robotFileURL=" +
        getRobotURL() +
        ',' +
        "executionId=" +
        getExecutionId() +
        ',' +
        "robotRunId=" +
        getRobotRunId() +
        ',' +
        "robotId=" +
        getRobotId() +
        ',' +
        "message=\"" +
        getMessage() +
        "\")";
  }

}
// end RobotMessageResponse
