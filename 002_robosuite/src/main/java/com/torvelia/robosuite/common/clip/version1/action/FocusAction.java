/*
 * Records focus moving to an element; the context, window and element IDs, with their equality and
 * hashing, come from AbstractContextProvidingElementAction, and this class only adds the display
 * name and the "focus" event type.
 */
package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.common.clip.version1.WindowName;

public final class FocusAction extends AbstractContextProvidingElementAction
                               implements EventDerivedAction {

    // fields

    private static final long serialVersionUID = 1999017564614285215L;

    // constructor

    public FocusAction(long timestamp,
                       ActionContext context,
                       WindowName windowName,
                       String elementID,
                       String srcElementID) {
        super(timestamp, context, windowName, elementID, srcElementID);
    }

    // methods

    public String getName() {
        return "Move Focus To";
    }

    public String getEventType() {
        return "focus";
    }

}
