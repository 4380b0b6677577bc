/*
 * Common view of changes that give a window whole new content, namely its content and the list of
 * event subscriptions to install.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.common.clip.version1.WindowName;

import java.util.List;

public interface WindowContentChange extends Change
{
  WindowName getWindowName();
  Content getContent();
  List getEventSubscriptions();
}
