/*
 * A fixed-size List of RQLObject backed by an array, with filters that return new RQLObjects
 * matching an exact name or holding a set of attribute names. AbstractList supplies iteration, and
 * its add and set operations, which are not overridden here, throw UnsupportedOperationException.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class RQLObjects extends AbstractList implements Serializable {

    private static final long serialVersionUID = -8382832674811344194L;
    private final RQLObject[] _objects;

    public RQLObjects() {
        this(new RQLObject[0]);
    }

    public RQLObjects(final RQLObject object) {
        this(new RQLObject[] {object});
    }

    public RQLObjects(final List objects) {
        // toArray into an RQLObject array throws ArrayStoreException if any element is not an
        // RQLObject.
        this((RQLObject[]) objects.toArray(new RQLObject[objects.size()]));
    }

    RQLObjects(final RQLObject[] objects) {
        // The array is stored without copying.
        _objects = objects;
    }

    public Object get(final int index) {
        return _objects[index];
    }

    public RQLObject getObject(final int index) {
        return _objects[index];
    }

    public int size() {
        return _objects.length;
    }

    public RQLObjects getByName(String name) {
        List objectsByName = new ArrayList();
        for (int i = 0; i < _objects.length; i++) {
            RQLObject object = _objects[i];
            if (object.getName().equals(name))
                objectsByName.add(object);
        }

        return new RQLObjects(objectsByName);
    }

    public RQLObjects getBySignature(List attributeNames) {
        List objectsBySignature = new ArrayList();
        for (int i = 0; i < _objects.length; i++) {
            RQLObject object = _objects[i];
            // Matches when the object's attribute names include every requested name; extra
            // attributes are allowed, and an empty list matches every object. Example: [a, b]
            // keeps an object with a, b, c but drops one with only a.
            if (object.getAttributes().keySet().containsAll(attributeNames))
            {
                objectsBySignature.add(object);
            }
        }

        return new RQLObjects(objectsBySignature);
    }
}
