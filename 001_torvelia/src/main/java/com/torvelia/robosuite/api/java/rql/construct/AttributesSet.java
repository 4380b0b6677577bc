package com.torvelia.robosuite.api.java.rql.construct;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Provides immutable Set capabilities for the defined attributes.
 * This object is thread-safe since all of its state is immutable.
 */
final class AttributesSet extends AbstractSet<Attribute> {

    
    // ---- Fields ---------------------------------------------------------
    
    /**
     * Array of the defined attributes.
     */
    private final Attribute[] _entries;
    
    // ---- Constructors ---------------------------------------------------

    /**
     * The AttributesSet constructor.
     * @param attributes The list of Attributes contained
     * by the AttributesSet.
     * @throws NullPointerException if the collection of defined Attributes
     * was null.
     */
    public AttributesSet(List<Attribute> attributes) {
        if (attributes == null) {
			throw new NullPointerException();
		}
        
        _entries =
                attributes.toArray(new Attribute[attributes.size()]);
    }
    
    // ---- Map methods ----------------------------------------------------

    /**
     * @see Set#iterator()
     */
    public Iterator<Attribute> iterator() {
        return new AttributesSetIterator();
    }

    /**
     * @see Set#size()
     */
    public int size() {
        return _entries.length;
    }
    
    // ---- AttributesIterator Classes -----------------------------------------------------------
    
    /**
     * The iterator over the attributes of this set.
     */
    private class AttributesSetIterator implements Iterator<Attribute> {
        
        // ---- Fields ----------------------------------------------------
        
        /**
         * The index of the element to return on the next call to
         * {@link #next()}.
         */
        private int _index = 0;
        
        // ---- Constructors ----------------------------------------------
        
        public AttributesSetIterator() {
        }

        // ---- Iterator methods ------------------------------------------
        
        /**
         * @see Iterator#hasNext()
         */
        public boolean hasNext() {
            return _index < _entries.length;
        }

        /**
         * @see Iterator#next()
         */
        public Attribute next() {
            if (!hasNext()) {
				throw new NoSuchElementException(
					"No more elements in the collection."
				);
			}
            return _entries[_index++];
        }

        /**
         * @see Iterator#remove()
         */
        public void remove() {
            throw new UnsupportedOperationException(
                    "remove is an unsupported operation."
           );
        }
    }
}
