/*
 * A named RQLObject marked as extracted output; each of the four constructors passes its name and
 * attribute arguments straight to the matching RQLObject constructor.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import java.util.List;

public final class ExtractedObject extends RQLObject {

    private static final long serialVersionUID = 12120888909241738L;

    public ExtractedObject(String name) {
        super(name);
    }

    public ExtractedObject(String name, List attributes) {
        super(name, attributes);
    }
    
    public ExtractedObject(String name, List attributeNames, List attributeValues) {
        super(name, attributeNames, attributeValues);
    }

    public ExtractedObject(String name, String[] attributeNames, Object[] attributeValues) {
        super(name, attributeNames, attributeValues);
    }
    
}
