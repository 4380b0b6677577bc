/*
 * Records the loading of a resource by URL, tied to a timestamp rather than a window, and reports
 * that it leaves the clip state unchanged. Equality and hashing add the URL to the base
 * comparison.
 */
package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;

/**
 * Represents loading content associated with another window, but not the clip window.
 */
public final class LoadResourceAction extends AbstractAction {
  private static final long serialVersionUID = -1991801310796144990L;
  private final String _resourceURL;

  public LoadResourceAction(final long timestamp, final String resourceURL) {
    super(timestamp);
    _resourceURL = resourceURL;
  }

  public String getName() {
    return "Load Resource";
  }

  // metadata actions don't modify the state
  @Override
  public boolean modifiesClipState() { return false; }

  public String getResourceURL() { return _resourceURL; }

  @Override
  public boolean equals(final Object obj) {
    // The cast below relies on the base comparison having returned true.
    if (!super.equals(obj)) {
      return false;
    }

    final LoadResourceAction other = (LoadResourceAction) obj;

    // A null URL on this action makes this call throw NullPointerException, since the constructor
    // accepts null.
    return getResourceURL().equals(other.getResourceURL());
  }

  @Override
  public int hashCode() {
    int hash = super.hashCode();

    hash = 37 * hash + HashCodeUtil.hashCode(getResourceURL());

    return hash;
  }
}
