package com.torvelia.robosuite.api.java.rql.construct;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * The <code>RQLObjects</code> class represents a homogeneous group of objects. A group is defined by the following:<br>
 * <ul>
 * <li>their object name<br>
 * </li>
 * <li>their structure, or signature: the set of attribute names<br>
 * </li>
 * </ul>
 */
public final class RQLObjects extends AbstractList implements Serializable {

    private static final long serialVersionUID = -8382832674811344194L;
    /**
     * The package-private constructor keeps the caller's array without copying it. The list
     * constructor copies into a new array. The list is read-only: add and remove fall back to
     * AbstractList and throw UnsupportedOperationException.
     */
    private final RQLObject[] _objects;

    public RQLObjects() {
        this(new RQLObject[0]);
    }

    public RQLObjects(RQLObject object) {
        this(new RQLObject[]{object});
    }

    public RQLObjects(List<RQLObject> objects) {
        this(objects.toArray(new RQLObject[objects.size()]));
    }

    RQLObjects(RQLObject[] objects) {
        _objects = objects;
    }

    public Object get(int index) {
        return _objects[index];
    }

    public RQLObject getObject(int index) {
        return _objects[index];
    }

    public int size() {
        return _objects.length;
    }

    /**
     * Provides 'SQL like' capabilities to query the objects based on their names
     */
    public RQLObjects getByName(String name) {
        List<RQLObject> objectsByName = new ArrayList<>();
        for (int i = 0; i < _objects.length; i++) {
            RQLObject object = _objects[i];
            // A null element throws NullPointerException here. A null name simply matches nothing.
            if (object.getName().equals(name)) {
                objectsByName.add(object);
            }
        }
        return new RQLObjects(objectsByName);
    }

    /**
     * Provides 'SQL like' capabilities to query the objects based on their signatures
     */
    public RQLObjects getBySignature(List attributeNames) {
        List<RQLObject> objectsBySignature = new ArrayList<>();
        for (int i = 0; i < _objects.length; i++) {
            RQLObject object = _objects[i];
            // An object may have extra attributes and still match. An empty list of names matches
            // every object.
            if (object.getAttributes().keySet().containsAll(attributeNames)) {
                objectsBySignature.add(object);
            }

        }
        return new RQLObjects(objectsBySignature);
    }
}
