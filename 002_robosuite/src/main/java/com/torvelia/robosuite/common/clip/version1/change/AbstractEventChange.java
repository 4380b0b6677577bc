/*
 * Base for changes tied to an event on one element of a window, identified by window name, element
 * ID and event type. Equality needs the same runtime class and all three fields, and hashCode
 * mixes the same fields in a fixed order.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;
import com.torvelia.robosuite.common.clip.version1.WindowName;

public abstract class AbstractEventChange implements EventChange {

  private static final long serialVersionUID = 2737429401310035025L;
  private final WindowName _windowName;
  private final String _elementID;
  private final String _eventType;
  
  protected AbstractEventChange(WindowName windowName, String elementID, String eventType) {
    _windowName = windowName;
    _elementID = elementID;
    _eventType = eventType;
  }

  public String getElementID() {
    return _elementID;
  }

  public String getEventType() {
    return _eventType;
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
    // Requiring the exact same class, rather than instanceof, stops two different subclasses with
    // equal fields from comparing equal and keeps equals symmetric between them.
    if (!(this.getClass().equals(obj.getClass()))) {
      return false;
    }
    final EventChange other = (EventChange)obj;
    return
      this.getElementID().equals(other.getElementID()) &&
      this.getEventType().equals(other.getEventType()) &&
      this.getWindowName().equals(other.getWindowName());
  }
  
  public int hashCode() {
    int hash = 17;
    hash = hash * 37 + HashCodeUtil.hashCode(this.getElementID());
    hash = hash * 37 + HashCodeUtil.hashCode(this.getEventType());
    hash = hash * 37 + HashCodeUtil.hashCode(this.getWindowName());
    return hash;
  }
}
