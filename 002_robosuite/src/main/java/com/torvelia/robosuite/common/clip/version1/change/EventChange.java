/*
 * Common view of changes to event handling on one element: which window, which element and which
 * event type.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.common.clip.version1.WindowName;

public interface EventChange extends Change
{
  String getElementID();

  WindowName getWindowName();

  String getEventType();
  
}
