package com.torvelia.robosuite.api.java.rql.construct;

import java.util.AbstractMap;
import java.util.List;
import java.util.Set;

/**
 *  This class implements an unmodifiable Map whose contents are immutable.
 *  It's entrySet is backed by a AttributesSet object, which keeps the
 *  order of the given attribute list.
 *
 */
final class AttributesMap extends AbstractMap
{
    private final AttributesSet _attributesSet;

    
    AttributesMap(final List attributes) {
        _attributesSet = new AttributesSet(attributes);
    }
    
    public Set entrySet() {
        return _attributesSet;
    }
    
}
