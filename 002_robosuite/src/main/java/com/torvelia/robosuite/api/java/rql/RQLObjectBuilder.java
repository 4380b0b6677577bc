/*
 * Collects a name and a set of named attributes, then turns them into an RQLObject with
 * toRQLObject. Attributes are stored by attribute name, so setting a name again replaces the
 * earlier value. The typed setAttribute overloads box primitives and wrap byte arrays in a Binary
 * before storing an Attribute, and they return the builder so calls can be chained. A builder can
 * also start from an existing RQLObject, taking over its name and attributes.
 */
package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.rql.construct.Attribute;
import com.torvelia.robosuite.api.java.rql.construct.Binary;
import com.torvelia.robosuite.api.java.rql.construct.RQLObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RQLObjectBuilder {

    private String _name;
    /**
     * Raw map from attribute name to Attribute. HashMap keeps no order, so the order of the list
     * built in toRQLObject is unspecified.
     */
    private Map _attributes = new HashMap();

    public RQLObjectBuilder(String name) {
        setName(name);
    }

    /**
     * Takes the prototype's name directly, so setName's null check does not run on this path. The
     * attributes are re-wrapped one by one through setAttributes.
     */
    public RQLObjectBuilder(RQLObject prototype) {
        _name = prototype.getName();
        setAttributes(prototype.getAttributes());
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        // Rejecting null here keeps every object produced by toRQLObject named.
        if (name == null) {
            throw new NullPointerException();
        }
        _name = name;
    }

    public RQLObjectBuilder setAttribute(String name, Object value) {
        _attributes.put(name, new Attribute(name, value));
        return this;
    }

    public RQLObjectBuilder setAttribute(String name, String value) {
        _attributes.put(name, new Attribute(name, value));
        return this;
    }

    public RQLObjectBuilder setAttribute(String name, long value) {
        _attributes.put(name, new Attribute(name, Long.valueOf(value)));
        return this;
    }

    public RQLObjectBuilder setAttribute(String name, boolean value) {
        _attributes.put(name, new Attribute(name, value ? Boolean.TRUE
                : Boolean.FALSE));
        return this;
    }

    public RQLObjectBuilder setAttribute(String name, char value) {
        _attributes.put(name, new Attribute(name, Character.valueOf(value)));
        return this;
    }

    public RQLObjectBuilder setAttribute(String name, double value) {
        _attributes.put(name, new Attribute(name, Double.valueOf(value)));
        return this;
    }

    public RQLObjectBuilder setAttribute(String name, Date value) {
        _attributes.put(name, new Attribute(name, value));
        return this;
    }

    public RQLObjectBuilder setAttribute(String name, Binary value) {
        _attributes.put(name, new Attribute(name, value));
        return this;
    }

    public RQLObjectBuilder setAttribute(String name, byte[] value) {
        _attributes.put(name, new Attribute(name, new Binary(value)));
        return this;
    }

    /**
     * The attribute is stored under its own name and replaces any attribute already set under that
     * name.
     */
    public RQLObjectBuilder setAttribute(Attribute attribute) {
        _attributes.put(attribute.getName(), attribute);
        return this;
    }

    public RQLObjectBuilder setAttributes(Map attributes) {
        Iterator i = attributes.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            // e.getValue() has static type Object, so this always resolves to the
            // setAttribute(String, Object) overload. A byte[] value is therefore stored as it is
            // rather than wrapped in a Binary, and a key that is not a String throws
            // ClassCastException.
            setAttribute((String) e.getKey(), e.getValue());
        }
        return this;
    }

    /**
     * Only the attributes are removed; the name stays.
     */
    public void clearAttributes() {
        _attributes.clear();
    }

    public RQLObject toRQLObject() {
        // The attribute values are copied into a fresh ArrayList, so later changes to this builder
        // do not alter the list handed to the returned object.
        return new RQLObject(_name, new ArrayList(_attributes.values()));
    }

}
