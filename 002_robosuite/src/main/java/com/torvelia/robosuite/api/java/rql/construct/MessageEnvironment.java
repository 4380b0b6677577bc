package com.torvelia.robosuite.api.java.rql.construct;

/**
 * Declares nothing. ExecuteRequest looks up its message environment by this type.
 */
public interface MessageEnvironment extends Environment {
    // This interface is used as a marker to distinguish message environments.
}
