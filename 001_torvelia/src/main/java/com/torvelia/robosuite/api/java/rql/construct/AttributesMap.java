package com.torvelia.robosuite.api.java.rql.construct;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides a simple internal Map implementation of attributes keyed by name.
 */
final class AttributesMap
        extends AbstractMap<String,Attribute>
{
    // ---- Fields ---------------------------------------------------------

    /**
     * The Set of Map.Entries contained by this map.
     */
    private final Set<Entry<String, Attribute>> _attributesSet = new HashSet<Entry<String, Attribute>>();
    
    // ---- Constructors ---------------------------------------------------

    /**
     * The AttributesMap constructor.
     * @param attributes The list of Attributes contained
     * by the AttributesMap.
     * @throws NullPointerException if the collection of defined Attributes
     * was null.
     */
    AttributesMap(List<Attribute> attributes) {
        for (Iterator<Attribute> iterator = attributes.iterator(); iterator.hasNext();) {
        	_attributesSet.add(new AttributeEntry(iterator.next()));
		}
    }
    
    // ---- Map methods ----------------------------------------------------

    /**
     * @see AbstractMap#entrySet()
     */
    public Set<Map.Entry<String, Attribute>> entrySet() {
        return _attributesSet;
    }
    
    /**
     * The AttributeEntry class.
     * Maps an attribute's name to the attribute itself.
     */
    static class AttributeEntry 
            implements java.util.Map.Entry<String, Attribute>
    {

        // ---- Fields -----------------------------------

        private Attribute _attribute;
         
        // ---- Constructors -----------------------------

        public AttributeEntry(Attribute attribute) {
            _attribute = attribute;
        }

        // ---- Map methods ------------------------------
        
        /**
         * @see Map.Entry#getKey()
         */
        public String getKey() {
            return _attribute.getKey();
        }
        
        /**
         * @see Map.Entry#getValue()
         */
        public Attribute getValue() {
            return _attribute;
        }
        
        /**
         * @see Map.Entry#setValue(Object)
         */
        public Attribute setValue(Attribute value) {
            throw new UnsupportedOperationException("AttributeEntry cannot be updated");
        }
         
        /**
         * @see Map.Entry#equals(Object)
         */
        public boolean equals(Object o) {
            if (o == null || !(o instanceof Map.Entry)) {
            	return false;
            }
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
            String key = getKey();
            return (key == null ? e.getKey() == null : key.equals(e.getKey()))
                    && _attribute.equals(e.getValue());
        }
        
        /**
         * @see Map.Entry#hashCode()
         */
        public int hashCode() {
            String key = getKey();
            return (key == null ? 0 : key.hashCode()) ^ _attribute.hashCode();
        }
    }
}
