package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.common.clip.version1.WindowName;

/**
 * Recorded from the DOM unload event. Unlike the context-providing actions, it carries no action
 * context.
 */
public final class UnloadAction extends AbstractElementAction implements EventDerivedAction {
  private static final long serialVersionUID = -2268315865267620136L;

  public UnloadAction(final long timestamp, final WindowName windowName, final String elementID, final String srcElementID) {
    super(timestamp, windowName, elementID, srcElementID);
  }

  /**
   * Get the name of the action.
   *
   * @return the name of the action; never <code>null</code>.
   */
  public String getName() {
    return "Unload";
  }

  /**
   * Get the name of the DOM event type.
   *
   * @return the name of the event type; never <code>null</code>.
   */
  public String getEventType() {
    // This must stay the lowercase DOM event type name, while getName is the display label.
    return "unload";
  }
}
