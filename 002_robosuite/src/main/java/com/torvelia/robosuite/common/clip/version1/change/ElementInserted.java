/*
 * Describes a new element placed into a window's document ahead of the element named by
 * beforeElementID. Its name, attributes, content and event subscriptions are kept by the
 * new-element base class.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;
import com.torvelia.robosuite.common.clip.version1.WindowName;

import java.util.List;

public final class ElementInserted extends AbstractNewElementChange
{
  private static final long serialVersionUID = 4308366656427494600L;

  private final String _beforeElementID;

  public ElementInserted
      (WindowName windowName,
       String elementID,
       String beforeElementID,
       String name,
       List changedAttributes,
       Content content,
       List eventSubscriptions)
  {
    super(windowName, elementID, name, changedAttributes, content, eventSubscriptions);
    _beforeElementID = beforeElementID;
  }

  public String getBeforeElementID()
  {
    return _beforeElementID;
  }

  /**
   * Overrides only to delegate, so the result is the base class's element ID.
   */
  public String getElementID()
  {
    return super.getElementID();
  }

  public boolean equals(Object obj)
  {
    if (!super.equals(obj))
    {
      return false;
    }
    ElementInserted other = (ElementInserted) obj;
    // Reached only after the base fields have matched. The before-element IDs are then compared
    // with equals on this object's value.
    return getBeforeElementID().equals(other.getBeforeElementID());
  }

  public int hashCode()
  {
    int hash = super.hashCode();
    hash = 37 * hash + HashCodeUtil.hashCode(getBeforeElementID());
    return hash;
  }

}
