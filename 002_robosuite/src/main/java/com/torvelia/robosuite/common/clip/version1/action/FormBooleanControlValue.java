/*
 * Holds the checked state of one boolean form control, keyed by its element ID, with equality and
 * hashing over both parts.
 */
package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;

import java.io.Serializable;

public final class FormBooleanControlValue implements Serializable {

    // fields

    private static final long serialVersionUID = 1436294622354608844L;

    private final String _elementID;
    private final boolean _checked;

    // constructor

    public FormBooleanControlValue(String elementID, boolean checked) {
        // A null ID is refused here, which lets equals call getElementID().equals without a null
        // check.
        if (elementID == null) {
            throw new NullPointerException();
        }
        _elementID = elementID;
        _checked = checked;
    }

    // methods

    public String getElementID() {
        return _elementID;
    }

    public boolean isChecked() {
        return _checked;
    }

    public String toString() {
        // An ID "agree" prints as "agree: checked" or "agree: not checked".
        return _elementID + ": " + (_checked ? "checked" : "not checked");
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FormBooleanControlValue)) {
            return false;
        }
        FormBooleanControlValue other = (FormBooleanControlValue)o;
        return getElementID().equals(other.getElementID()) &&
               isChecked() == other.isChecked();
    }

    public int hashCode() {
        int hash = 17;
        hash = 37*hash + HashCodeUtil.hashCode(getElementID());
        // The flag is hashed after the ID, in the order equals compares them.
        hash = 37*hash + HashCodeUtil.hashCode(isChecked());
        return hash;
    }

}
