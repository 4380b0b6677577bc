package com.torvelia.robosuite.common.clip.version1.change;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.List;

/**
 * Holds an array of Change elements and presents it to the caller as a List.
 */
public final class Changes extends AbstractList implements Serializable {

    private static final long serialVersionUID = 2906342109529415645L;

    /**
     * Shared empty instance; no method here changes the array, so one instance can serve all
     * callers.
     */
    public static final Changes NONE = new Changes();

    private final Change[] _changes;

    private Changes() {
        _changes = new Change[0];
    }

    public Changes(final Change change) {
        _changes = new Change[] { change };
    }

    public Changes(final List<Change> changes) {
        // Copies the list into a new array, so later edits to the list don't show here.
        _changes = changes.toArray(new Change[changes.size()]);
    }

    /**
     * This method is required to implement the List interface. Use getChange(int) when possible.
     * 
     * @param index
     * @return corresponding Change element
     */
    @Override
    public Object get(final int index) {
        return _changes[index];
    }

    /**
     * @param index
     * @return corresponding Change element
     */
    public Change getChange(final int index) {
        return _changes[index];
    }

    @Override
    public int size() {
        return _changes.length;
    }

}
