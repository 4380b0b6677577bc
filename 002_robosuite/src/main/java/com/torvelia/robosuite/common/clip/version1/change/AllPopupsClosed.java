package com.torvelia.robosuite.common.clip.version1.change;

/**
 * Indicator that all open popup windows have been closed.
 */
public final class AllPopupsClosed implements Change {

  private static final long serialVersionUID = -1048308978859435732L;

  /**
   * Has no state, so every instance is equal to every other and all share one hash.
   */
  public int hashCode() {
    return 17;
  }

  public boolean equals(Object obj) {
    return obj instanceof AllPopupsClosed;
  }
}
