package com.torvelia.robosuite.common.clip.version1.action;

import java.io.Serializable;

/**
 * Screen context for an {@link Action}.
 */
public final class ScreenContext implements Serializable {
  /**
   * There are no fields, so every instance carries the same empty state.
   */
  private static final long serialVersionUID = -831092865135488374L;
}
