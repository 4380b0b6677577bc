package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.common.clip.version1.WindowName;

/**
 * Recorded from the DOM select event with its action context. It adds no fields, so equality comes
 * wholly from its superclass.
 */
public final class SelectAction extends AbstractContextProvidingElementAction implements EventDerivedAction {
  private static final long serialVersionUID = 4071737278484126166L;

  public SelectAction(final long timestamp, final ActionContext context, final WindowName windowName, final String elementID, final String srcElementID) {
    super(timestamp, context, windowName, elementID, srcElementID);
  }

  /**
   * Get the name of the action.
   *
   * @return the name of the action; never <code>null</code>.
   */
  public String getName() {
    return "Select";
  }

  /**
   * Get the name of the DOM event type.
   *
   * @return the name of the event type; never <code>null</code>.
   */
  public String getEventType() {
    return "select";
  }
}
