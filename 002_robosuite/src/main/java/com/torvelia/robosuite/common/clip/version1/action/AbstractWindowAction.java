/*
 * Ties an action to the window it happened in; equals and hashCode add the window name to whatever
 * the parent AbstractAction compares.
 */
package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;
import com.torvelia.robosuite.common.clip.version1.WindowName;

abstract class AbstractWindowAction extends AbstractAction
                                    implements WindowAction {

    // fields

    private static final long serialVersionUID = 5708279384749154622L;

    private final WindowName _windowName;

    // constructor(s)

    protected AbstractWindowAction(long timestamp, WindowName windowName) {
        super(timestamp);
        _windowName = windowName;
    }

    // methods

    public WindowName getWindowName() {
        return _windowName;
    }

    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        WindowAction other = (WindowAction)obj;
        // The name is called directly, so a window action needs a non-null WindowName to be
        // compared; WindowName.getWindowName turns a null name into MAIN.
        return getWindowName().equals(other.getWindowName());
    }

    public int hashCode() {
        int hash = super.hashCode();
        hash = 37*hash + HashCodeUtil.hashCode(getWindowName());
        return hash;
    }

}
