/*
 * Marks a named list of attributes as an extracted object: each constructor passes its arguments
 * unchanged to the matching RQLObject constructor, so validation and attribute storage happen
 * there.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import java.util.List;

public final class ExtractedObject extends RQLObject {
    private static final long serialVersionUID = 12120888909241738L;

    public ExtractedObject(String name) {
        super(name);
    }

    public ExtractedObject(String name, List<Attribute> attributes) {
        super(name, attributes);
    }

    public ExtractedObject(String name, List<String> attributeNames, List<Object> attributeValues) {
        super(name, attributeNames, attributeValues);
    }

    public ExtractedObject(String name, String[] attributeNames, Object[] attributeValues) {
        super(name, attributeNames, attributeValues);
    }
}
