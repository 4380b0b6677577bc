package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.common.clip.version1.WindowName;

/**
 * Recorded from the DOM submit event with its action context. It adds no fields, so equality comes
 * wholly from its superclass.
 */
public final class SubmitAction extends AbstractContextProvidingElementAction implements EventDerivedAction {
  private static final long serialVersionUID = 8369060042432109259L;

  public SubmitAction(final long timestamp, final ActionContext context, final WindowName windowName, final String elementID, final String srcElementID) {
    super(timestamp, context, windowName, elementID, srcElementID);
  }

  /**
   * Get the name of the action.
   *
   * @return the name of the action; never <code>null</code>.
   */
  public String getName() {
    return "Submit Form";
  }

  /**
   * Get the name of the DOM event type.
   *
   * @return the name of the event type; never <code>null</code>.
   */
  public String getEventType() {
    return "submit";
  }
}
