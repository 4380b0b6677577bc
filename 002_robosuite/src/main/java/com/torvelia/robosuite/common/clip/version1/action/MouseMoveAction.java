package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.common.clip.version1.WindowName;

/**
 * Adds no fields, so state, equality and hashing all come from AbstractMouseAction.
 */
public final class MouseMoveAction extends AbstractMouseAction {
  private static final long serialVersionUID = 6451677912553592940L;

  public MouseMoveAction(final long timestamp,
                         final ActionContext context,
                         final WindowName windowName,
                         final String elementID,
                         final String srcElementID,
                         final MouseButton button,
                         final int clientX,
                         final int clientY,
                         final ModifierKey modifierKey,
                         final int screenX,
                         final int screenY,
                         final int mouseX,
                         final int mouseY) {
    // Arguments pass through in the order received. Swapping two of the int coordinates would
    // still compile, so the order must match the superclass constructor.
    super(timestamp, context, windowName, elementID, srcElementID,
          button, clientX, clientY, modifierKey, screenX, screenY, mouseX, mouseY);
  }

  /**
   * Get the name of the action.
   *
   * @return the name of the action; never <code>null</code>.
   */
  public String getName() {
    return "Move Mouse";
  }

  /**
   * Get the name of the DOM event type.
   *
   * @return the name of the event type; never <code>null</code>.
   */
  public String getEventType() {
    // This must be the lowercase DOM event type, while getName holds the display label.
    return "mousemove";
  }
}
