/*
 * Base for changes that add a new element to a window. It adds the element's name, attribute list,
 * Content and event subscription list to the window name and element ID kept by
 * AbstractElementChange, and equality and hashing first defer to that superclass.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;
import com.torvelia.robosuite.common.clip.version1.WindowName;

import java.util.List;

public abstract class AbstractNewElementChange extends AbstractElementChange {

  private static final long serialVersionUID = 1932030749048550524L;
  private final String _name;
  private final List _attributes;
  private final Content _content;
  private final List _eventSubscriptions;

  protected AbstractNewElementChange(WindowName windowName, String elementID, String name, List changedAttributes, Content content, List eventSubscriptions) {
    super(windowName, elementID);
    _name = name;
    _attributes = changedAttributes;
    _content = content;
    _eventSubscriptions = eventSubscriptions;
  }


  public final List getAttributes() {
    return _attributes;
  }

  public final Content getContent() {
    return _content;
  }

  public final String getName() {
    return _name;
  }

  public final List getEventSubscriptions() {
    return _eventSubscriptions;
  }
  
  public boolean equals(Object obj) {
    // super.equals has already rejected null and any object of a different runtime class, which is
    // what lets the cast below go through.
    if (!super.equals(obj)) {
      return false;
    }
    final AbstractNewElementChange other = (AbstractNewElementChange)obj;
    return
      this.getAttributes().equals(other.getAttributes()) &&
      this.getContent().equals(other.getContent()) &&
      this.getName().equals(other.getName()) &&
      this.getEventSubscriptions().equals(other.getEventSubscriptions());
  }
  
  public int hashCode() {
    // Starting from the superclass hash keeps the element ID and window name in the result, then
    // 37*hash + part is applied for each new field in the order equals checks them.
    int hash = super.hashCode();
    hash = 37 * hash + HashCodeUtil.hashCode(this.getAttributes());
    hash = 37 * hash + HashCodeUtil.hashCode(this.getContent());
    hash = 37 * hash + HashCodeUtil.hashCode(this.getName());
    hash = 37 * hash + HashCodeUtil.hashCode(this.getEventSubscriptions());
    return hash;
  }
}
