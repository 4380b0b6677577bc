/*
 * Wraps a set of RQL input objects so they can sit in an Environments collection next to other
 * environments. Equality and hashing depend only on the wrapped objects.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;

public final class InputObjectEnvironment implements Environment {

    private static final long serialVersionUID = 264683396343869943L;
    
    private final RQLObjects _inputObjects;

    public InputObjectEnvironment(RQLObjects inputObjects) {
        // Null is accepted and kept as it is. equals and hashCode both handle a null value.
        _inputObjects = inputObjects;
    }

    public RQLObjects getInputObjects() {
        return _inputObjects;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        // getClass is compared instead of using instanceof, so only another InputObjectEnvironment
        // can match.
        if (obj == null || getClass() != obj.getClass()) return false;

        InputObjectEnvironment that = (InputObjectEnvironment) obj;

        if (_inputObjects != null ? !_inputObjects.equals(that._inputObjects) : that._inputObjects != null) return false;

        return true;
    }

    public int hashCode() {
        return HashCodeUtil.hashCode(getInputObjects());
    }

    public String toString() {
        return "InputObjectEnvironment(" +
            "inputObjects=" + getInputObjects() +
            ')';
    }

}
