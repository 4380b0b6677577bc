/*
 * Signals that the named window received focus. It carries nothing but the window name.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.common.clip.version1.WindowName;

public final class WindowFocusGained extends AbstractWindowChange
{
  private static final long serialVersionUID = -4123465264081990075L;

  public WindowFocusGained(WindowName windowName)
  {
    super(windowName);
  }
}
