/*
 * An IllegalArgumentException that records an attribute value type that was rejected, either as a
 * Class or only by its name.
 */
package com.torvelia.robosuite.api.java.rql.construct;

public class InvalidAttributeTypeException extends IllegalArgumentException {

    private final Class _invalidType;
    private final String _invalidTypeName;

    public InvalidAttributeTypeException(Class invalidType) {
        super("Illegal attribute value type: " + invalidType);
        _invalidType = invalidType;
        // The name is taken from the Class, so a null class fails here even though the message
        // above was already built.
        _invalidTypeName = invalidType.getName();
    }

    public InvalidAttributeTypeException(String invalidTypeName) {
        super("Illegal attribute value type: " + invalidTypeName);
        // Only the name is known on this path, so getInvalidType returns null.
        _invalidType = null;
        _invalidTypeName = invalidTypeName;
    }

    public Class getInvalidType() {
        return _invalidType;
    }

    public String getInvalidTypeName() {
        return _invalidTypeName;
    }
}
