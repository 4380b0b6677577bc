/*
 * Records a move forward through a window's history by a given number of entries; the constructor
 * keeps the count exactly as passed, and only deserialization changes it.
 */
package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.common.clip.version1.WindowName;

import java.io.IOException;
import java.io.ObjectInputStream;

public final class HistoryGoForwardAction extends AbstractWindowAction {
  private static final long serialVersionUID = 7380157842854491158L;
  private int _entries;

  public HistoryGoForwardAction(final long timestamp, final WindowName windowName, final int entries) {
    super(timestamp, windowName);
    _entries = entries;
  }

  public int getEntries() {
    return _entries;
  }

  public String getName() {
    return "History Go Forward";
  }

  /**
   * Called by Java serialization; defaultReadObject must run first so that _entries holds the
   * stored count before the check below, while a 0 passed to the constructor is left as is.
   */
  private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();

    // a stored entry count of 0 is read as 1
    if (_entries == 0) {
      _entries = 1;
    }
  }
}
