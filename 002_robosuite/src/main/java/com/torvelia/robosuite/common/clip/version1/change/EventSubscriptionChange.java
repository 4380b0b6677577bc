/*
 * Signals that a subscription to the given event type was added for an element in a window. All
 * fields and comparison come from the event-change base class.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.common.clip.version1.WindowName;

public final class EventSubscriptionChange extends AbstractEventChange
{
  private static final long serialVersionUID = 644068289075986119L;

  public EventSubscriptionChange(WindowName windowName, String elementID, String eventType)
  {
    super(windowName, elementID, eventType);
  }

}
