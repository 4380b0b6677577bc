/*
 * Value pair naming an element ID and an event type. The document and window change classes hold
 * lists of these, and comparing those lists relies on this class's equals and hashCode.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;

import java.io.Serializable;

public final class EventSubscription implements Serializable
{
  private static final long serialVersionUID = -2491738743310030399L;

  private final String _elementID;
  private final String _eventType;

  public EventSubscription(String elementID, String eventType)
  {
    _elementID = elementID;
    _eventType = eventType;
  }

  public String getElementID()
  {
    return _elementID;
  }

  public String getEventType()
  {
    return _eventType;
  }

  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }

    // instanceof also rejects null, so no separate null check is needed.
    if (!(obj instanceof EventSubscription))
    {
      return false;
    }

    EventSubscription other = (EventSubscription) obj;

    return
        getElementID().equals(other.getElementID()) &&
                getEventType().equals(other.getEventType());
  }

  public int hashCode()
  {
    int hash = 17;
    // Two subscriptions with equal ID and type give the same hash, which matches equals.
    hash = 37 * hash + HashCodeUtil.hashCode(getElementID());
    hash = 37 * hash + HashCodeUtil.hashCode(getEventType());
    return hash;
  }
}
