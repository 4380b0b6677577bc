package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.common.clip.version1.WindowName;

/**
 * {@link Action} that happens on a window.
 */
public interface WindowAction extends Action {
  /**
   * Retrieve the name of the window.
   *
   * @return the name of the window; never <code>null</code>.
   */
  WindowName getWindowName();
}
