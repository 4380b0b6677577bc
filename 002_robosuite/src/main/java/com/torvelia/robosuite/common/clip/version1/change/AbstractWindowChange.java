/*
 * Base for changes that apply to a whole window and hold only its name. Equality needs the same
 * runtime class and an equal window name.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;
import com.torvelia.robosuite.common.clip.version1.WindowName;

public abstract class AbstractWindowChange implements WindowChange {

  private final WindowName _windowName;
  private static final long serialVersionUID = -2996831513958058902L;

  protected AbstractWindowChange(WindowName windowName) {
    // Rejecting a null name here lets equals and hashCode call getWindowName without null checks,
    // including when subclass equals methods reach this code through super.equals.
    if (windowName == null) {
      throw new NullPointerException();
    }
    _windowName = windowName;
  }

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
    if (!(this.getClass().equals(obj.getClass()))) {
      return false;
    }
    final WindowChange other = (WindowChange)obj;
    return
      this.getWindowName().equals(other.getWindowName());
  }

  public int hashCode() {
    int hash = 17;
    hash = hash * 37 + HashCodeUtil.hashCode(this.getWindowName());
    return hash;
  }
}
