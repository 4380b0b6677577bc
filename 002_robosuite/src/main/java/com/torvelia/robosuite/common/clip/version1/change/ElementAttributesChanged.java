/*
 * Reports attribute updates on one element of a window: a list of attributes set to new values and
 * a set of attribute names that were removed. Window and element identity come from the
 * element-change base class.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;
import com.torvelia.robosuite.common.clip.version1.WindowName;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class ElementAttributesChanged extends AbstractElementChange
{
  private static final long serialVersionUID = -3591753341714292296L;

  private final Set _removedAttributes;
  private final List _changedAttributes;

  public ElementAttributesChanged
      (WindowName windowName,
       String elementID,
       List changedAttributes,
       Set removedAttributes)
  {
    super(windowName, elementID);
    // These collections are wrapped in read-only views, not copied, so later edits the caller
    // makes to its own collections show through the getters.
    _changedAttributes = Collections.unmodifiableList(changedAttributes);
    _removedAttributes = Collections.unmodifiableSet(removedAttributes);
  }

  public List getChangedAttributes()
  {
    return _changedAttributes;
  }

  public Set getRemovedAttributes()
  {
    return _removedAttributes;
  }

  public boolean equals(Object obj)
  {
    // The base comparison runs first. Only if it accepts obj is the cast made and the two
    // collections compared.
    if (!super.equals(obj))
    {
      return false;
    }
    ElementAttributesChanged other = (ElementAttributesChanged) obj;
    return
      getChangedAttributes().equals(other.getChangedAttributes()) &&
      getRemovedAttributes().equals(other.getRemovedAttributes());
  }

  public int hashCode()
  {
    int hash = super.hashCode();
    hash = 37 * hash + HashCodeUtil.hashCode(getChangedAttributes());
    hash = 37 * hash + HashCodeUtil.hashCode(getRemovedAttributes());
    return hash;
  }

}
