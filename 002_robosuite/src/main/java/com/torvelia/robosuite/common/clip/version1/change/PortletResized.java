/*
 * Records that a window shown as a portlet took a new size, given as a string. Equality and
 * hashing extend the window-change base with that size.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;
import com.torvelia.robosuite.common.clip.version1.WindowName;

public final class PortletResized extends AbstractWindowChange
{
  private static final long serialVersionUID = -7905407495789614677L;

  private final String _portletSize;

  public PortletResized(WindowName windowName, String portletSize)
  {
    super(windowName);
    _portletSize = portletSize;
  }

  public String getPortletSize()
  {
    return _portletSize;
  }

  public boolean equals(Object obj)
  {
    // The cast runs only after the base comparison has accepted obj, because && stops at the first
    // false.
    return
        super.equals(obj) && getPortletSize().equals(((PortletResized) obj).getPortletSize());
  }

  public int hashCode()
  {
    int hash = super.hashCode();
    hash = 37 * hash + HashCodeUtil.hashCode(getPortletSize());
    return hash;
  }

}
