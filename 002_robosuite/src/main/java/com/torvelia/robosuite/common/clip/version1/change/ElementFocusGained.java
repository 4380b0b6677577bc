/*
 * Signals that an element in a window received focus. It adds no data beyond the window name and
 * element ID.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.common.clip.version1.WindowName;

public final class ElementFocusGained extends AbstractElementChange
{
  private static final long serialVersionUID = -8120599447710309399L;

  public ElementFocusGained(WindowName windowName, String elementID)
  {
    super(windowName, elementID);
  }

}
