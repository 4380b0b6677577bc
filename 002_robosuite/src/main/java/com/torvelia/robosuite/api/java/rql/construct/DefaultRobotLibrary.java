/*
 * Stateless robot library marker: every instance equals every other, so the hash is one fixed
 * constant to match.
 */
package com.torvelia.robosuite.api.java.rql.construct;

public final class DefaultRobotLibrary implements RobotLibrary {
    private static final long serialVersionUID = -5203238572171943752L;

    public boolean equals(Object obj) {
        return obj instanceof DefaultRobotLibrary;
    }

    public int hashCode() {
        return 42;
    }

    public String toString() {
        return "DefaultRobotLibrary()";
    }

}
