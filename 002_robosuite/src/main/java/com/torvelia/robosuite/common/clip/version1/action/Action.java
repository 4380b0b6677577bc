/*
 * Serializable contract for a named, timestamped action that reports whether it modifies clip
 * state.
 */
package com.torvelia.robosuite.common.clip.version1.action;

import java.io.Serializable;

public interface Action extends Serializable
{
    public String getName();

    public long getTimestamp();

    public boolean modifiesClipState();

    public boolean equals(Object object);

    public int hashCode();
}
