package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;
import com.torvelia.robosuite.common.clip.version1.WindowName;

/**
 * Message in alert popup window or confirmation popup window
 */
public final class AlertMessage implements Change {
  
  private static final long serialVersionUID = -2872592892245683297L;
  private final WindowName _windowName;
  private final String _message;

  /**
   * Constructs a new AlertMessage
   *
   * @param windowName Name of the window that is raising the alert or confirmation popup
   * @param message Content of the message in the alert or confirmation popup
   */
  public AlertMessage(WindowName windowName, String message) {
    // Both arguments are required. Since neither field can then be null, equals and hashCode use
    // them without null checks.
    if (windowName == null) {
      throw new NullPointerException();
    }
    if (message == null) {
      throw new NullPointerException();
    }
    _windowName = windowName;
    _message = message;
  }

  /**
   * Gets the message in the alert or confirmation popup
   *
   * @return Content of the message in the alert or confirmation popup
   */
  public String getMessage() {
    return _message;
  }

  /**
   * Get the name of the window that is raising the alert or confirmation popup
   *
   * @return Name of window that is raising the alert or confirmation popup
   */
  public WindowName getWindowName() {
    return _windowName;
  }
  
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // The class is final, so this exact-class test accepts the same objects an instanceof test
    // would.
    if (!(this.getClass().equals(obj.getClass()))) {
      return false;
    }
    final AlertMessage other = (AlertMessage)obj;
    return
      this.getWindowName().equals(other.getWindowName()) &&
      this.getMessage().equals(other.getMessage());
  }

  public int hashCode() {
    // Folds in the window name and then the message as hash * 37 + h from 17. Swapping the order
    // would change the values.
    int hash = 17;
    hash = hash * 37 + HashCodeUtil.hashCode(this.getWindowName());
    hash = hash * 37 + HashCodeUtil.hashCode(this.getMessage());
    return hash;
  }
}
