/*
 * A named object whose attributes live in an AttributesMap built from Attribute entries.
 * Constructors reject a null name, and the parallel-list form also requires names and values of
 * equal length, pairing them by index. The name and map are transient: writeObject and readObject
 * carry them as the name followed by a names array and a values array, where an attribute with a
 * null value is written as its type so it can be rebuilt as a typed null. equals and hashCode use
 * the name and the map together.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RQLObject
    implements Serializable {

    private static final long serialVersionUID = -2520675653207091543L;
    private transient String _name;
    private transient AttributesMap _attributesMap;

    public RQLObject(final String name) {
        // Passes the raw empty list, so the object starts with no attributes.
        this(name, Collections.EMPTY_LIST);
    }

    public RQLObject(final String name, final List attributes) {
        if (name == null) {
            throw new NullPointerException();
        }
        _name = name;
        _attributesMap = new AttributesMap(attributes);
    }

    protected RQLObject(final String name, final List attributeNames, final List attributeValues) {
        if (name == null || attributeNames == null || attributeValues == null) {
            throw new NullPointerException();
        }
        if (attributeNames.size() != attributeValues.size()) {
            throw new IllegalArgumentException("There must be an equal number of attribute values and names.");
        }

        _name = name;

        final List entries = new ArrayList();
        // Example: names ["a", "b"] and values [1, null] yield attributes a=1 and b=null; each
        // name must be a String or the cast throws ClassCastException.
        for (int i = 0; i < attributeNames.size(); i++) {
            String n = (String) attributeNames.get(i);
            Object v = attributeValues.get(i);
            entries.add(new Attribute(n, v));
        }

        _attributesMap = new AttributesMap(entries);
    }

    protected RQLObject(final String name, final String[] attributeNames, final Object[] attributeValues) {
        this(name, Arrays.asList(attributeNames), Arrays.asList(attributeValues));
    }

    public RQLObject(final RQLObject object) {
        // Shares the source's map instance instead of copying it, so both objects see the same
        // attribute map.
        _name = object._name;
        _attributesMap = object._attributesMap;
    }

    public String getName() {
        return _name;
    }

    public Object get(final String attributeName) {
        return _attributesMap.get(attributeName);
    }

    public Attribute getAttribute(final String attributeName) {
        Attribute attribute;

        // Scans the entries in iteration order, casting each to Attribute, and returns the first
        // whose name equals the argument, or null when none matches.
        for (final Iterator i = _attributesMap.entrySet().iterator(); i.hasNext();) {
            if ((attribute = (Attribute) i.next()).getName().equals(attributeName)) {
                return attribute;
            }
        }
        return null;
    }

    public int hashCode() {
        return _name.hashCode() ^ _attributesMap.hashCode();
    }

    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RQLObject)) {
            return false;
        }
        RQLObject other = (RQLObject) obj;
        return _name.equals(other._name) && _attributesMap.equals(other._attributesMap);
    }

    public String toString() {
        return ObjectUtil.getShortClassName(this) + "(name=" + _name + ", attributes=" + _attributesMap + ')';
    }

    public Map getAttributes() {
        // Returns the internal map itself, not a copy.
        return _attributesMap;
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Reads must follow the order writeObject uses: default fields, name, names array, values
        // array.
        _name = (String) in.readObject();

        final Object[] names = (Object[]) in.readObject();
        final Object[] values = (Object[]) in.readObject();

        final List attributes = new ArrayList();
        for (int i = 0; i < names.length; i++) {
            String n = (String) names[i];
            Object v = values[i];
            // An AttributeType in the values array stands for a null value of that type, undoing
            // the substitution made in writeObject.
            attributes.add(v instanceof AttributeType ? new Attribute(n, null, (AttributeType) v) : new Attribute(n, v));
        }

        _attributesMap = new AttributesMap(attributes);
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        final List names = new ArrayList();
        final List values = new ArrayList();

        for (final Iterator i = _attributesMap.entrySet().iterator(); i.hasNext();) {
            final Attribute entry = (Attribute) i.next();
            names.add(entry.getName());
            // A null value is replaced by the attribute's type so the type survives the round
            // trip.
            values.add(entry.getValue() == null ? entry.getType() : entry.getValue());
        }

        out.defaultWriteObject();
        out.writeObject(_name);
        out.writeObject(names.toArray());
        out.writeObject(values.toArray());
    }
}
