/*
 * A named object whose attributes live in an AttributesMap keyed by attribute name. Constructors
 * build the map from an attribute list or from parallel name and value lists of equal length. Both
 * fields are transient, and custom writeObject and readObject move the data as the name plus two
 * parallel arrays. When writing, a null value is stored as its AttributeType; when reading, an
 * AttributeType element is turned back into a null-valued attribute of that type. getAttributes
 * returns the internal map itself.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * This class represents a single named object, that is a list of name/value pairs.<br>
 * The values can be of any type: String, Integer, Date, etc.
 * </p>
 */
public class RQLObject implements Serializable {
    private static final long serialVersionUID = -2520675653207091543L;

    private transient String _name;
    private transient AttributesMap _attributesMap;

    /**
     * Starts with an empty attribute list of capacity zero.
     */
    public RQLObject(String name) {
        this(name, new ArrayList<>(0));
    }

    public RQLObject(String name, List<Attribute> attributes) {
        if (name == null) {
            throw new NullPointerException();
        }
        _name = name;
        _attributesMap = new AttributesMap(attributes);
    }

    /**
     * Checks for null first and then for equal lengths; for example, two names with one value
     * throw IllegalArgumentException. Names are paired with values by index.
     */
    protected RQLObject(String name, List<String> attributeNames, List<Object> attributeValues) {
        if (name == null || attributeNames == null || attributeValues == null) {
            throw new NullPointerException();
        } else if (attributeNames.size() != attributeValues.size()) {
            throw new IllegalArgumentException("There must be an equal number of attribute values and names.");
        }
        _name = name;
        List<Attribute> entries = new ArrayList<>();
        for (int i = 0; i < attributeNames.size(); i++) {
            String n = attributeNames.get(i);
            Object v = attributeValues.get(i);
            entries.add(new Attribute(n, v));
        }
        _attributesMap = new AttributesMap(entries);
    }

    protected RQLObject(String name, String[] attributeNames, Object[] attributeValues) {
        // Arrays.asList wraps the arrays without copying, and the list constructor then copies
        // each pair into new Attribute objects.
        this(name, Arrays.asList(attributeNames), Arrays.asList(attributeValues));
    }

    /**
     * Constructs a new RQLObject sharing the name and attributes of an existing one
     */
    public RQLObject(RQLObject object) {
        // The attribute map is shared, not copied, so both objects see the same map instance.
        _name = object._name;
        _attributesMap = object._attributesMap;
    }

    public String getName() {
        return _name;
    }

    /**
     * Returns null both when the attribute is absent and when it exists with a null value;
     * getAttribute tells these apart.
     */
    public Object get(String attributeName) {
        Attribute attribute = _attributesMap.get(attributeName);
        return attribute != null ? attribute.getValue() : null;
    }


    public Attribute getAttribute(String attributeName) {
        return _attributesMap.getOrDefault(attributeName, null);
    }

    /**
     * Consistent with equals, which compares the same two parts: name and attribute map.
     */
    public int hashCode() {
        return _name.hashCode() ^ _attributesMap.hashCode();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RQLObject)) {
            return false;
        }
        RQLObject other = (RQLObject) obj;
        return _name.equals(other._name) &&
            _attributesMap.equals(other._attributesMap);
    }

    public String toString() {
        return ObjectUtil.getShortClassName(this) +
            '(' +
            "name=" + _name +
            ", attributes=" + _attributesMap +
            ')';
    }

    /**
     * Gets the attributes of this object.
     */
    public Map<String, Attribute> getAttributes() {
        // The live internal map is returned; RQLObjects.getBySignature reads its key set to match
        // attribute names.
        return _attributesMap;
    }


    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

        in.defaultReadObject();
        // Must read in the order writeObject wrote: name, names array, values array.
        _name = (String) in.readObject();

        Object[] anArray = (Object[]) in.readObject();
        Object[] avArray = (Object[]) in.readObject();

        List<Attribute> attributes = new ArrayList<>();
        for (int i = 0; i < anArray.length; i++) {
            String n = (String) anArray[i];
            Object v = avArray[i];

            // Reverses writeObject's substitution: an AttributeType in the value array becomes an
            // attribute with a null value and that type.
            attributes.add(v instanceof AttributeType
                ? new Attribute(n, null, (AttributeType) v) : new Attribute(n, v));
        }
        _attributesMap = new AttributesMap(attributes);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Attributes are written as parallel name and value arrays; a null value is replaced by the attribute's type.
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();

        for (Attribute entry : _attributesMap.values()) {
            names.add(entry.getName());
            values.add(entry.getValue() == null ? entry.getType() : entry.getValue());
        }

        // Default fields are written first because readObject calls defaultReadObject before
        // reading the three extra objects.
        out.defaultWriteObject();
        out.writeObject(_name);
        out.writeObject(names.toArray());
        out.writeObject(values.toArray());
    }
}
