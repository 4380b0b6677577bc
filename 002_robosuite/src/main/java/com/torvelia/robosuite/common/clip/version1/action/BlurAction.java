/*
 * Records focus leaving an element; the context, window and element IDs, with their equality and
 * hashing, come from AbstractContextProvidingElementAction, and this class only adds the display
 * name and the "blur" event type.
 */
package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.common.clip.version1.WindowName;

public final class BlurAction extends AbstractContextProvidingElementAction
                              implements EventDerivedAction {

    // fields

    private static final long serialVersionUID = 4901618503682547391L;

    // constructor(s)

    public BlurAction(long timestamp,
                      ActionContext context,
                      WindowName windowName,
                      String elementID,
                      String srcElementID) {
        super(timestamp, context, windowName, elementID, srcElementID);
    }

    // methods

    public String getName() {
        return "Move Focus From";
    }

    public String getEventType() {
        return "blur";
    }

}
