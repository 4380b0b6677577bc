package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.common.clip.version1.WindowName;

/**
 * Recorded from the DOM reset event with its action context. It adds no fields, so equality comes
 * wholly from its superclass.
 */
public final class ResetAction extends AbstractContextProvidingElementAction implements EventDerivedAction {

  public ResetAction(final long timestamp,
                     final ActionContext context,
                     final WindowName windowName,
                     final String elementID,
                     final String srcElementID) {
    super(timestamp, context, windowName, elementID, srcElementID);
  }

  /**
   * Get the name of the action.
   *
   * @return the name of the action; never <code>null</code>.
   */
  public String getName() {
    return "Reset Form";
  }

  /**
   * Get the name of the DOM event type.
   *
   * @return the name of the event type; never <code>null</code>.
   */
  public String getEventType() {
    return "reset";
  }
}
