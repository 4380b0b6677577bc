/*
 * Holds a fixed array of Change objects and exposes it as a read-only list; the add and set
 * inherited from AbstractList throw UnsupportedOperationException.
 */
package com.torvelia.robosuite.common.clip.version1.change;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.List;

public final class Changes extends AbstractList implements Serializable
{
    private final static long serialVersionUID = 2906342109529415645L;

    /**
     * Shared empty instance, built by the private no-argument constructor.
     */
    public final static Changes NONE = new Changes();

    private final Change[] _changes;

    //////////////////////
    // Public Interface //
    //////////////////////

    public Object get(int i)
    {
        return _changes[i];
    }

    public Change getChange(int i)
    {
        return _changes[i];
    }

    public int size()
    {
        return _changes.length;
    }

    //////////////
    // Internal //
    //////////////

    private Changes() {
        _changes = new Change[0];
    }

    public Changes(Change change) {
        _changes = new Change[] { change };
    }

    public Changes(List changes) {
        // Copies the list into a new array; an element that is not a Change makes toArray throw
        // ArrayStoreException.
        _changes = (Change[]) changes.toArray(new Change[changes.size()]);
    }
}
