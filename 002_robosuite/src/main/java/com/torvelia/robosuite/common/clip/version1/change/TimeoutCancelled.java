/*
 * Signals that a pending timeout for the named window was cancelled. It carries only the window
 * name.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.common.clip.version1.WindowName;

public final class TimeoutCancelled extends AbstractWindowChange
{
  private static final long serialVersionUID = 5551458118832314798L;

  public TimeoutCancelled(WindowName windowName)
  {
    super(windowName);
  }
}
