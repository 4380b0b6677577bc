package com.torvelia.robosuite.common.clip.version1.action;

import java.io.Serializable;

/**
 * Represents an action that was performed against a clip.
 */
public interface Action extends Serializable {

    /**
     * This method will return the name of the action.
     * 
     * @return The name of the action.
     */
    public String getName();

    /**
     * This method will return the timestamp that the action was performed.
     * 
     * @return The timestamp corresponding to when this action was performed.
     */
    public long getTimestamp();

    /**
     * This method will return whether this action modifies the state of the containing clip.
     * 
     * @return <code>true</code> if this action modifies its containing clip; <code>false</code> otherwise.
     */
    public boolean modifiesClipState();

    /**
     * Redeclaring these does not force implementations to override them, since Object already
     * supplies both. Any override of equals needs a matching hashCode.
     */
    @Override
    public boolean equals(final Object object);

    @Override
    public int hashCode();

}
