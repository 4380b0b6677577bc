package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.common.clip.version1.WindowName;

/**
 * A change to a document
 */
public interface DocumentChange extends Change {
  
  /**
   * The window whose document the change applies to.
   */
  WindowName getWindowName();
}
