/*
 * Common view of changes aimed at one element, identified by its element ID within a named window.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.common.clip.version1.WindowName;

public interface ElementChange extends Change
{
  String getElementID();
  WindowName getWindowName();
  
}
