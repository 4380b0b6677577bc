/*
 * Keeps a fixed snapshot of an attribute list and exposes it as a read-only set backing
 * AttributesMap, iterating in the list's order.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * This backing class for {@link AttributesMap} provides a
 * set that is immutable.
 *
 */
final class AttributesSet extends AbstractSet {
    
    /**
     * Duplicates in the source list are kept, so size counts them.
     */
    private final Attribute[] _entries;

    /**
     * A null list throws NullPointerException, and an element that is not an Attribute makes
     * toArray throw ArrayStoreException.
     */
    public AttributesSet(final List attributes) {
        if (attributes==null) {
            throw new NullPointerException();
        }
        //Performs a copy, so it avoids the possibility of the attributes list from changing
        _entries = (Attribute[])attributes.toArray(new Attribute[attributes.size()]);
    }
    
    public Iterator iterator() {
        return new AttributesSetIterator();
    }

    public int size() {
        return _entries.length;
    }
    
    private class AttributesSetIterator implements Iterator {
        private int _index;
        
        public AttributesSetIterator() {
            _index = 0;
        }
        
        public boolean hasNext() {
            return _index < _entries.length;
        }

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException(
                    "No more elements in the collection.");
            }

            return _entries[_index++];
        }

        /**
         * Removal is refused so the snapshot never shrinks during iteration.
         */
        public void remove() {
            throw new UnsupportedOperationException("remove is an unsupported operation.");
        }        
    }
    
}
