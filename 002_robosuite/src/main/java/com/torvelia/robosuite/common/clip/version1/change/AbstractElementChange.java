package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;
import com.torvelia.robosuite.common.clip.version1.WindowName;

/**
 * A base class for ElementChanges
 *
 * @see ElementChange
 */
public abstract class AbstractElementChange implements ElementChange {
  
  private static final long serialVersionUID = 844193768702668188L;
  private final WindowName _windowName;
  private final String _elementID;

  protected AbstractElementChange(WindowName windowName, String elementID) {
    _windowName = windowName;
    _elementID = elementID;
  }

  /**
   * Gets the ID of the element that this change applies to.
   *
   * @return The ID of the element that this change applies to
   */
  public String getElementID() {
    return _elementID;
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
    // The exact runtime class must match, so two different subclasses never compare equal, even
    // with the same element ID and window. Subclasses call this first and then compare their own
    // fields.
    if (!(this.getClass().equals(obj.getClass()))) {
      return false;
    }
    final ElementChange other = (ElementChange)obj;
    return
      this.getElementID().equals(other.getElementID()) &&
      this.getWindowName().equals(other.getWindowName());
  }

  public int hashCode() {
    // Uses the same two fields as equals, folded as hash * 37 + h starting from 17.
    int hash = 17;
    hash = hash * 37 + HashCodeUtil.hashCode(this.getElementID());
    hash = hash * 37 + HashCodeUtil.hashCode(this.getWindowName());
    return hash;
  }
}
