package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.common.clip.version1.WindowName;

/**
 * Action for content being loaded in a browser window
 */
public final class LoadContentAction extends AbstractWindowAction {
  private static final long serialVersionUID = 2185922139109948106L;

  /**
   * Only the timestamp and the name of the window whose content loaded are kept.
   */
  public LoadContentAction(final long timestamp, final WindowName windowName) {
    super(timestamp, windowName);
  }

  /**
   * Get the name of the action.
   *
   * @return the name of the action; never <code>null</code>.
   */
  public String getName() {
    return "Load Content";
  }

  // metadata actions don't modify the state
  @Override
  public boolean modifiesClipState() { return false; }
}
