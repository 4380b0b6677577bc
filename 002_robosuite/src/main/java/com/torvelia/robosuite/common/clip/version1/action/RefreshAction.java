package com.torvelia.robosuite.common.clip.version1.action;

/**
 * Action for refreshing the content of a browser window
 */
public final class RefreshAction extends AbstractAction {
  private static final long serialVersionUID = -8612050110455043129L;

  /**
   * This takes no window name, so it refers to no particular window. Only the timestamp is kept.
   */
  public RefreshAction(final long timestamp) {
    super(timestamp);
  }

  /**
   * Get the name of the action.
   *
   * @return the name of the action; never <code>null</code>.
   */
  public String getName() {
    return "Refresh";
  }

  // metadata actions don't modify the state
  @Override
  public boolean modifiesClipState() { return false; }
}
