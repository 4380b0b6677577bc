/*
 * Bundles the state around one action: the focused element, a screen context and a list of window
 * contexts, each kept exactly as passed in and read back by getters.
 */
package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;

import java.io.Serializable;
import java.util.List;

public final class ActionContext implements Serializable {

    // fields

    private static final long serialVersionUID = 3932367719756145500L;

    private final FocusContext _focusContext;
    private final ScreenContext _screenContext;
    private final List _windowContexts;

    // constructor

    public ActionContext(FocusContext focusContext, ScreenContext screenContext, List windowContexts) {
        _focusContext  = focusContext;
        _screenContext = screenContext;
        _windowContexts = windowContexts;
    }

    // methods

    public FocusContext getFocusContext() {
        return _focusContext;
    }

    public ScreenContext getScreenContext() {
        return _screenContext;
    }

    public List getWindowContexts() {
        return _windowContexts;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ActionContext)) {
            return false;
        }
        ActionContext other = (ActionContext)obj;
        // Only the focus and window contexts take part, so two contexts that differ only in screen
        // data are equal; both parts must be non-null on this side.
        return getFocusContext().equals(other.getFocusContext()) &&
               getWindowContexts().equals(other.getWindowContexts());
    }

    public int hashCode() {
        // Starts at 17 and folds in the same two parts equals compares.
        int hash = 17;
        hash = 37*hash + HashCodeUtil.hashCode(getFocusContext());
        hash = 37*hash + HashCodeUtil.hashCode(getWindowContexts());
        return hash;
    }

}
