/*
 * Signals that a secondary window was closed, and refuses to describe the main window.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.common.clip.version1.WindowName;

public final class WindowClosed extends AbstractWindowChange
{
  private static final long serialVersionUID = 8189722951432150574L;

  public WindowClosed(WindowName windowName)
  {
    super(windowName);
    // The check runs after the base constructor, and a main-window name throws
    // IllegalArgumentException before the object can be used.
    if (windowName.isMainWindow())
    {
      throw new IllegalArgumentException("The main window cannot be closed.");
    }
  }

}
