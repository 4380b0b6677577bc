/*
 * Records a timeout in a window together with an action context; equality and hashing extend the
 * window-level comparison with that context.
 */
package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;
import com.torvelia.robosuite.common.clip.version1.WindowName;

/**
 * Timeout action.
 */
public final class TimeoutAction extends AbstractWindowAction implements ContextProvidingAction {
  private final ActionContext _actionContext;

  /**
   * The context is stored as given; if it is null, equals throws NullPointerException whenever the
   * base comparison passes.
   */
  public TimeoutAction(final long timestamp, final ActionContext actionContext, final WindowName windowName) {
    super(timestamp, windowName);
    _actionContext = actionContext;
  }

  /**
   * Retrieve the action context.
   *
   * @return the action context.
   */
  public ActionContext getActionContext() {
    return _actionContext;
  }

  /**
   * {@inheritDoc}
   */
  public String getName() {
    return "Timeout";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(final Object obj) {
    if (!super.equals(obj)) {
      return false;
    }
    final TimeoutAction other = (TimeoutAction) obj;

    // Compares the field directly; the cast above relies on super.equals having returned true.
    return _actionContext.equals(other._actionContext);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    int hash = super.hashCode();

    hash = 37 * hash + HashCodeUtil.hashCode(_actionContext);

    return hash;
  }
}
