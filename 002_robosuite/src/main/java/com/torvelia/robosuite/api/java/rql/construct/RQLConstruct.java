/*
 * Base of the RQL types: at this level any two instances are equal and every hash is 0, so
 * subclasses call super and then compare their own fields.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import java.io.Serializable;

public abstract class RQLConstruct implements Serializable {

    RQLConstruct() {
    }

    public boolean equals(final Object other) {
        return other instanceof RQLConstruct;
    }

    public int hashCode() {
        return 0;
    }

    public String toString() {
        return ObjectUtil.getShortClassName(this) + "()";
    }
}
