/*
 * Records a change to an element's value; the context, window and element IDs, with their equality
 * and hashing, come from AbstractContextProvidingElementAction, and this class only adds the
 * display name and the "change" event type.
 */
package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.common.clip.version1.WindowName;

public final class ChangeAction extends AbstractContextProvidingElementAction
                                implements EventDerivedAction {

    // fields

    private static final long serialVersionUID = 7809813763023601806L;

    // constructor

    public ChangeAction(long timestamp,
                        ActionContext context,
                        WindowName windowName,
                        String elementID,
                        String srcElementID) {
        super(timestamp, context, windowName, elementID, srcElementID);
    }

    // methods

    public String getName() {
        return "Change Value";
    }

    public String getEventType() {
        return "change";
    }

}
