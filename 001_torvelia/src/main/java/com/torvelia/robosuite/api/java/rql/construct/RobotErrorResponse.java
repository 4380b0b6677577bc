/*
 * Holds an error raised inside a robot during an RQL run: an error message, where it occurred, a
 * code for that location and an error code. These sit alongside the date, robot URL, execution id,
 * run id and robot id kept by RobotResponse. The four fields here are final and set once in the
 * constructor, and equals, hashCode and toString each combine the inherited part with these four
 * values.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import java.util.Date;

/**
 * Represents an error message thrown within a robot and returned
 * with a certain robot identifier within an RQL response.
 */
public final class RobotErrorResponse
    extends RobotResponse
    implements ErrorResponse {

  private static final long serialVersionUID = -2784372569057518328L;

  /**
   * Underlying error message
   */
  private final String _errorMessage;

  /**
   * Location of where error occurred
   */
  private final String _errorLocation;

  /**
   * Code for the location where the error occurred
   */
  private final String _errorLocationCode;

  /**
   * Error code
   */
  private final String _errorCode;

  /**
   * Passes the five shared values to RobotResponse first, as Java requires, then stores the four
   * error strings as given, without checking them for null or empty.
   */
  public RobotErrorResponse(
      Date date,
      String robotFileURL,
      String executionId,
      int robotRunId,
      int robotId,
      String errorMessage,
      String errorLocation,
      String errorLocationCode,
      String errorCode) {
    super(date, robotFileURL, executionId, robotRunId, robotId);
    _errorMessage = errorMessage;
    _errorLocation = errorLocation;
    _errorLocationCode = errorLocationCode;
    _errorCode = errorCode;
  }

  /**
   * Shorter form for errors that carry no error code; it delegates to the full constructor with a
   * null error code, so getErrorCode then returns null.
   */
  public RobotErrorResponse(Date date, String robotFileURL, String executionId, int robotRunId, int robotId, String errorMessage, String errorLocation, String errorLocationCode) {
    this(date, robotFileURL, executionId, robotRunId, robotId, errorMessage, errorLocation, errorLocationCode, null);
  }

  /**
   * @return the error message
   */
  public String getErrorMessage() {
    return _errorMessage;
  }

  /**
   * @return the error location
   */
  public String getErrorLocation() {
    return _errorLocation;
  }

  /**
   * @return the error location code
   */
  public String getErrorLocationCode() {
    return _errorLocationCode;
  }

  /**
   * @return the error code
   */
  public String getErrorCode() {
    return _errorCode;
  }

  /**
   * Two responses are equal only when the inherited fields match via super.equals and all four
   * error strings match through EqualsUtil.equal; the checks stop at the first mismatch.
   */
  public boolean equals(Object obj) {
    if (this == obj)
      return true;

    if (!super.equals(obj))
      return false;

    // The cast below depends on this test, which rejects objects of other types even if
    // super.equals accepted them.
    if (!(obj instanceof RobotErrorResponse))
      return false;

    RobotErrorResponse other = (RobotErrorResponse)obj;

    return (
        com.torvelia.robosuite.api.java.util.EqualsUtil.equal(
            getErrorMessage(),
            other.getErrorMessage()) &&
            com.torvelia.robosuite.api.java.util.EqualsUtil.equal(
                getErrorLocation(),
                other.getErrorLocation()) &&
            com.torvelia.robosuite.api.java.util.EqualsUtil.equal(
                getErrorLocationCode(),
                other.getErrorLocationCode()) &&
            com.torvelia.robosuite.api.java.util.EqualsUtil.equal(
                getErrorCode(),
                other.getErrorCode())
    );

  }

  /**
   * Mixes the superclass hash with the hashes of the same four strings that equals compares, using
   * XOR, so two equal responses produce the same hash code.
   */
  public int hashCode() {
    return (
        super.hashCode() ^
            com.torvelia.robosuite.api.java.util.HashCodeUtil.hashCode(
                getErrorMessage()) ^
            com.torvelia.robosuite.api.java.util.HashCodeUtil.hashCode(
                getErrorLocation()) ^
            com.torvelia.robosuite.api.java.util.HashCodeUtil.hashCode(
                getErrorLocationCode()) ^
            com.torvelia.robosuite.api.java.util.HashCodeUtil
                .hashCode(getErrorCode())
    );

  }

  /**
   * Lists the inherited fields, then the error fields; only the error message is wrapped in
   * quotes.
   */
  public String toString() {
    return "RobotErrorResponse(date=" +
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
        "errorMessage=\"" +
        getErrorMessage() +
        "\"," +
        "errorLocation= " +
        getErrorLocation() +
        ',' +
        "errorLocationCode=" +
        getErrorLocationCode() +
        ',' +
        "errorCode=" +
        getErrorCode() +
        ')';
  }

}
// end RobotErrorResponse
