package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.common.clip.version1.WindowName;

/**
 * Action for when a pop up window has been blocked by the browser
 */
public final class PopupBlockedAction extends AbstractWindowAction {

  /**
   * Only the timestamp and the window where the popup was blocked are kept.
   */
  public PopupBlockedAction(final long timestamp, final WindowName windowName) {
    super(timestamp, windowName);
  }

  /**
   * Get the name of the action.
   *
   * @return the name of the action; never <code>null</code>.
   */
  public String getName() {
    return "PopupBlocked";
  }
}
