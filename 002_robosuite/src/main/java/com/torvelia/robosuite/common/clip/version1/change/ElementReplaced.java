/*
 * Describes an element swapped in place for a new one. It passes window, ID, name, attributes,
 * content and subscriptions straight to the new-element base class and adds no state of its own.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.common.clip.version1.WindowName;

import java.util.List;

public final class ElementReplaced extends AbstractNewElementChange
{
  private static final long serialVersionUID = 512614349248278957L;

  public ElementReplaced
      (WindowName windowName,
       String elementID,
       String name,
       List attributes,
       Content content,
       List eventSubscriptions)
  {
    super(windowName, elementID, name, attributes, content, eventSubscriptions);
  }

}
