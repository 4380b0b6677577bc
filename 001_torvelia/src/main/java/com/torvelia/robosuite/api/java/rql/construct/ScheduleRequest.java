package com.torvelia.robosuite.api.java.rql.construct;

import java.util.Collections;
import java.util.List;

/**
 * RQL schedule request
 *
 * A ScheduleRequest is a list of ExecuteRequests.
 *
 */
public class ScheduleRequest extends RQLRequest {
  private static final long serialVersionUID = 59788971239864592L;

  /**
   * Requests included in this schedule
   */
  private List<ExecuteRequest> _executeRequests;

  /**
   * Identifier for the schedule
   */
  private String _scheduleId;

  /**
   * Constructor
   *
   * @param executeRequests List of ExecuteRequests
   * @param scheduleId Identifier for the schedule
   */
  public ScheduleRequest(
    final List<ExecuteRequest> executeRequests, final String scheduleId) {

    // An unmodifiable view, not a copy: nobody can change the list through this object, but
    // changes to the list passed in still show through. A null list throws NullPointerException.
    _executeRequests = Collections.unmodifiableList(executeRequests);

    _scheduleId = scheduleId;

  }

  /**
   * @return Identifier for the schedule
   */
  public String getScheduleId() {
    return _scheduleId;
  }

  /**
   * @return List of ExecuteRequest objects in this ScheduleRequest
   */
  public List<ExecuteRequest> getExecuteRequests() {
    return _executeRequests;
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Superclass state must match as well, and the getClass test keeps subclasses unequal.
    if (!super.equals(o)) return false;

    ScheduleRequest that = (ScheduleRequest) o;

    if (_executeRequests != null ? !_executeRequests.equals(that._executeRequests) : that._executeRequests != null)
      return false;
    if (_scheduleId != null ? !_scheduleId.equals(that._scheduleId) : that._scheduleId != null) return false;

    return true;
  }

  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (_executeRequests != null ? _executeRequests.hashCode() : 0);
    result = 31 * result + (_scheduleId != null ? _scheduleId.hashCode() : 0);
    return result;
  }

}
