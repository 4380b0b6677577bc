/*
 * Records which element in which window had focus, as a small serializable value that
 * ActionContext compares and hashes.
 */
package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;
import com.torvelia.robosuite.common.clip.version1.WindowName;

import java.io.Serializable;

public final class FocusContext implements Serializable {

    // fields

    private static final long serialVersionUID = -574662326684308462L;

    private final WindowName _windowName;
    private final String _elementID;

    // constructor

    public FocusContext(WindowName windowName, String elementID) {
        _windowName = windowName;
        _elementID = elementID;
    }

    // methods

    public String getElementID() {
        return _elementID;
    }

    public WindowName getWindowName() {
        return _windowName;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FocusContext)) {
            return false;
        }
        FocusContext other = (FocusContext)obj;
        // Both parts go through EqualsUtil; because WindowName.equals checks the main-window flag,
        // focus in MAIN differs from focus in a window named "Main window".
        return EqualsUtil.equal(getElementID(), other.getElementID()) &&
               EqualsUtil.equal(getWindowName(), other.getWindowName());
    }

    public int hashCode() {
        // Starts at 17 and folds in the element ID and then the window name, the same parts equals
        // compares.
        int hash = 17;
        hash = 37*hash + HashCodeUtil.hashCode(getElementID());
        hash = 37*hash + HashCodeUtil.hashCode(getWindowName());
        return hash;
    }

}
