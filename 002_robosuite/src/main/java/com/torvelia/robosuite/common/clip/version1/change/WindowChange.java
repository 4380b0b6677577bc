/*
 * Common view of changes that concern a whole window, identified only by its name.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.common.clip.version1.WindowName;

public interface WindowChange extends Change
{
  WindowName getWindowName();
}
