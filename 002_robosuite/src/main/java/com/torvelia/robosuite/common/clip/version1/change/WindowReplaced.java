/*
 * Signals that the named window was replaced as a whole. Only the window name is carried.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.common.clip.version1.WindowName;

public final class WindowReplaced extends AbstractWindowChange
{
  public WindowReplaced(WindowName windowName)
  {
    super(windowName);
  }

}
