/*
 * Holds a server-side error from an RQL response, which has only a date and an error message and
 * no robot identifiers; it takes the date from ServerResponse and meets ErrorResponse through
 * getErrorMessage.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import java.util.Date;

/**
 * Represents an error message produced within an RQL response.
 *
 */
public final class ServerErrorResponse
    extends ServerResponse
    implements ErrorResponse {

  private static final long serialVersionUID = 1148143801002785632L;

  /**
   * Underlying message
   */
  private final String _message;

  public ServerErrorResponse(Date date, String message) {
    super(date);
    _message = message;
  }

  public String getErrorMessage() {
    return _message;

  }

  /**
   * Equal only when super.equals passes, obj is a ServerErrorResponse, which guards the cast, and
   * the messages match through EqualsUtil.equal.
   */
  public boolean equals(Object obj) {
    if (this == obj)
      return true;

    if (!super.equals(obj))
      return false;

    if (!(obj instanceof ServerErrorResponse))
      return false;

    ServerErrorResponse other = (ServerErrorResponse)obj;

    return (
        com.torvelia.robosuite.api.java.util.EqualsUtil.equal(
            getErrorMessage(),
            other.getErrorMessage())
    );

  }

  /**
   * Combines the superclass hash and the message hash with XOR, the same two parts that equals
   * compares.
   */
  public int hashCode() {
    return (
        super.hashCode() ^
            com.torvelia.robosuite.api.java.util.HashCodeUtil
                .hashCode(getErrorMessage())
    );

  }

  public String toString() {
    return "ServerErrorResponse(date=" +
        getDate() +
        ", errorMessage=\"" +
        getErrorMessage() +
        "\")";
  }

}
// end ServerErrorResponse
