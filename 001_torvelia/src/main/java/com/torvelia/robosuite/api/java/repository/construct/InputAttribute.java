package com.torvelia.robosuite.api.java.repository.construct;

/**
 * Represents an attribute of an {@link InputObject}.
 * 
 */
public class InputAttribute extends Attribute
{
    /**
     * Creates a new instance of this class.
     * 
     * @param name     the name of this attribute
     * @param type     the datatype of this attribute
     * @param required whether a value is required for this attribute
     */
    public InputAttribute(String name, AttributeType type, boolean required)
    {
        super(name, type, required);
    }
}
