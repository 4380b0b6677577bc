/*
 * Extends a window action with the ID of the element acted on and a source element ID that may be
 * null; equality and hashing add both IDs to what the window level compares.
 */
package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;
import com.torvelia.robosuite.common.clip.version1.WindowName;

abstract class AbstractElementAction extends AbstractWindowAction
                                     implements ElementAction {

    // fields

    private static final long serialVersionUID = -2112275680457215785L;

    private final String _elementID;
    private final String _srcElementID;

    // constructor

    protected AbstractElementAction(long timestamp,
                                    WindowName windowName,
                                    String elementID,
                                    String srcElementID) {
        super(timestamp, windowName);
        _elementID    = elementID;
        _srcElementID = srcElementID;
    }

    // methods

    public final String getElementID() {
        return _elementID;
    }

    public final String getSrcElementID() {
        return _srcElementID;
    }

    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        ElementAction other = (ElementAction)obj;
        // The element ID is dereferenced directly, so it must be non-null here; a null on the
        // other side just makes the actions unequal.
        if (!getElementID().equals(other.getElementID())) {
            return false;
        }
        // Two null source IDs count as equal; a null against a value does not.
        if (getSrcElementID() == null) {
            return other.getSrcElementID() == null;
        } else {
            return getSrcElementID().equals(other.getSrcElementID());
        }
    }

    public int hashCode() {
        int hash = super.hashCode();
        // Each ID is folded in as 37*hash plus its own hash, in the order equals checks them.
        hash = 37*hash + HashCodeUtil.hashCode(getElementID());
        hash = 37*hash + HashCodeUtil.hashCode(getSrcElementID());
        return hash;
    }

}
