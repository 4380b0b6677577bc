/*
 * Counterpart of the subscription change: it signals that an element's listener for an event type
 * was dropped. It adds nothing to the base class.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.common.clip.version1.WindowName;

public final class EventUnsubscription extends AbstractEventChange
{
  private static final long serialVersionUID = 2632422830956834321L;

  public EventUnsubscription(WindowName windowName, String elementID, String eventType)
  {
    super(windowName, elementID, eventType);
  }

}
