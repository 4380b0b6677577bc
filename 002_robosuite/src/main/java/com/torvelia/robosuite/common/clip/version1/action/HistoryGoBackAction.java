package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.common.clip.version1.WindowName;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Go backwards in the window history.
 */
public final class HistoryGoBackAction extends AbstractWindowAction {
  private static final long serialVersionUID = -3978979251199960665L;
  /**
   * The constructor always overwrites this initializer, and it does not run on deserialization.
   */
  private int _entries = 1;

  public HistoryGoBackAction(final long timestamp, final WindowName windowName, final int entries) {
    super(timestamp, windowName);
    _entries = entries;
  }

  public int getEntries() {
    return _entries;
  }

  /**
   * Get the name of the action.
   *
   * @return the name of the action; never <code>null</code>.
   */
  public String getName() {
    return "History Go Back";
  }

  private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Initializers do not run here, so a stream with no stored value leaves the count at 0, and
    // the check below turns it into 1.
    in.defaultReadObject();

    // a stored entry count of 0 is read as 1
    if (_entries == 0) {
      _entries = 1;
    }
  }
}
