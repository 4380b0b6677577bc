/*
 * Adds the ActionContext captured with an action to an element action, so subclasses carry focus,
 * screen and window state beside the window name and element IDs; equals and hashCode run the
 * parent comparison first and then add the context.
 */
package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;
import com.torvelia.robosuite.common.clip.version1.WindowName;

abstract class AbstractContextProvidingElementAction extends AbstractElementAction
                                                     implements ContextProvidingAction {

    // fields

    private static final long serialVersionUID = -3458221827531408974L;

    private final ActionContext _actionContext;

    // constructor

    public AbstractContextProvidingElementAction(long timestamp,
                                                 ActionContext context,
                                                 WindowName windowName,
                                                 String elementID,
                                                 String srcElementID) {
        super(timestamp, windowName, elementID, srcElementID);
        _actionContext = context;
    }

    // methods

    public final ActionContext getActionContext() {
        return _actionContext;
    }

    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        AbstractContextProvidingElementAction other = (AbstractContextProvidingElementAction)obj;
        // The context is called directly, so it must be non-null on this side for equals to work.
        return getActionContext().equals(other.getActionContext());
    }

    public int hashCode() {
        int hash = super.hashCode();
        // Same 37*hash step as the parent classes, so actions that are equal here also hash alike.
        hash = 37*hash + HashCodeUtil.hashCode(getActionContext());
        return hash;
    }

}
