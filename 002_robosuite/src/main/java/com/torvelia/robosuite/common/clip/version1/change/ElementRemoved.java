/*
 * Signals that the element with the given ID was taken out of a window's document. No other data
 * is carried.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.common.clip.version1.WindowName;

public final class ElementRemoved extends AbstractElementChange
{
  private static final long serialVersionUID = -2390187586160809058L;

  public ElementRemoved(WindowName windowName, String elementID)
  {
    super(windowName, elementID);
  }

}
