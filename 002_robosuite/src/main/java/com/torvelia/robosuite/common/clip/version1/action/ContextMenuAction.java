/*
 * A context-menu request on an element: every argument goes to AbstractMouseAction unchanged, and
 * the class adds only its name and the "contextmenu" event type.
 */
package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.common.clip.version1.WindowName;

public final class ContextMenuAction extends AbstractMouseAction {

    // fields

    private static final long serialVersionUID = 8779343126349769247L;

    // constructor

    public ContextMenuAction(long timestamp,
                             ActionContext context,
                             WindowName windowName,
                             String elementID,
                             String srcElementID,
                             MouseButton button,
                             int clientX,
                             int clientY,
                             ModifierKey modifierKey,
                             int screenX,
                             int screenY,
                             int mouseX,
                             int mouseY) {
        // mouseX and mouseY fill the parent's offset fields, so getOffsetX and getOffsetY return
        // them and they count in equals and hashCode.
        super(timestamp,
              context,
              windowName,
              elementID,
              srcElementID,
              button,
              clientX,
              clientY,
              modifierKey,
              screenX,
              screenY,
              mouseX,
              mouseY);
    }

    // methods

    public String getName() {
        return "Context Menu";
    }

    public String getEventType() {
        return "contextmenu";
    }

}
