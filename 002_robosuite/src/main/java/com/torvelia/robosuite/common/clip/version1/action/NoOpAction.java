package com.torvelia.robosuite.common.clip.version1.action;

/**
 * No-op action.
 */
public final class NoOpAction extends AbstractAction {
  /**
   * Construct a no-op action.
   *
   * @param timestamp
   *          <code>System.currentTimeMillis()</code> when the action was
   *          performed.
   */
  public NoOpAction(final long timestamp) {
    // Only the timestamp is kept, and the action carries no other state.
    super(timestamp);
  }

  /**
   * {@inheritDoc}
   */
  public String getName() {
    return "NoOp";
  }
}
