/*
 * Names the window an action happened in, with one shared MAIN instance for the main window and
 * plain instances for any other named window; the flag, not the name, tells them apart.
 */
package com.torvelia.robosuite.common.clip.version1;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

import java.io.Serializable;

public final class WindowName implements Serializable {

    // fields

    private static final long serialVersionUID = -3348430175241602844L;

    public static final WindowName MAIN = new WindowName();

    private final String _windowName;

    private final boolean _mainWindow;

    // static methods

    public static WindowName getWindowName(String windowName) {
        // A null name maps to MAIN; any other string, even "Main window", gives a new non-main
        // instance.
        return windowName == null ? MAIN : new WindowName(windowName);
    }

    // constructors

    public WindowName(String windowName) {
        _windowName = windowName;
        _mainWindow = false;
    }

    private WindowName() {
        _windowName = "Main window";
        _mainWindow = true;
    }

    // methods

    public boolean isMainWindow() {
        return _mainWindow;
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof WindowName)) {
            return false;
        }
        WindowName other = (WindowName)obj;
        // Checking the flag keeps a window named "Main window" unequal to MAIN, though both hash
        // alike because hashCode uses only the name.
        return _mainWindow == other._mainWindow &&
               EqualsUtil.equal(_windowName, other._windowName);
    }

    public int hashCode() {
        return HashCodeUtil.hashCode(_windowName);
    }

    public String toString() {
        return _windowName;
    }

}
