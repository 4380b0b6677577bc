/*
 * Serializable type for a change, redeclaring equals and hashCode for implementations.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import java.io.Serializable;

public interface Change extends Serializable
{
    public boolean equals(Object object);

    public int hashCode();
}
