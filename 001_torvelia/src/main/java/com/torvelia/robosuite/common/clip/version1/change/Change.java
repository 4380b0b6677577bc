package com.torvelia.robosuite.common.clip.version1.change;

import java.io.Serializable;

/**
 * A Change object represents some element of clip state that has changed.
 */
public interface Change extends Serializable {

    /**
     * As in Action, these redeclarations don't compel an override.
     */
    @Override
    public boolean equals(final Object object);

    @Override
    public int hashCode();

}
