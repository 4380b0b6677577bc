package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;

/**
 * Base class of the actions: keeps the timestamp. Two actions are equal only if they are of the
 * exact same class and have the same timestamp; subclasses rely on the class check before they
 * cast, and build their equality and hash on top of this one.
 */
abstract class AbstractAction implements Action {

    // fields

    private static final long serialVersionUID = -4129753165419287210L;

    private final long _timestamp;

    // constructor(s)

    /**
     * @param timestamp <code>System.currentTimeMillis()</code> when the action was performed.
     */
    protected AbstractAction(long timestamp) {
        _timestamp = timestamp;
    }

    // methods

    public long getTimestamp() {
        return _timestamp;
    }

    /**
     * Actions modify the clip state unless they override this; metadata actions return false.
     */
    public boolean modifiesClipState() {
        return true;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(this.getClass().equals(obj.getClass()))) {
            return false;
        }
        Action other = (Action)obj;
        return getTimestamp() == other.getTimestamp();
    }

    public int hashCode() {
        int hash = 17;
        hash = 37*hash + HashCodeUtil.hashCode(getTimestamp());
        return hash;
    }

}
