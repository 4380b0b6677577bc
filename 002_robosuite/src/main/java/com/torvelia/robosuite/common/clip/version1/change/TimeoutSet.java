/*
 * Asks for a timeout of the given number of milliseconds. Unlike the window-bound changes it names
 * no window, and two instances are equal exactly when their millisecond values match.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;

public final class TimeoutSet implements Change
{
  private static final long serialVersionUID = 5551458118832314798L;

  private final int _milliseconds;

  public TimeoutSet(int milliseconds)
  {
    _milliseconds = milliseconds;
  }

  public int getMilliseconds()
  {
    return _milliseconds;
  }

  public boolean equals(Object obj)
  {
    // instanceof also returns false for null, so no separate null check is required.
    if (!(obj instanceof TimeoutSet))
    {
      return false;
    }

    TimeoutSet other = (TimeoutSet) obj;
    return _milliseconds == other._milliseconds;
  }

  public int hashCode()
  {
    int hash = 17;
    hash = 37 * hash + HashCodeUtil.hashCode(_milliseconds);
    return hash;
  }

}
