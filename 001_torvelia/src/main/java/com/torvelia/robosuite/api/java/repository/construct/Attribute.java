package com.torvelia.robosuite.api.java.repository.construct;

/**
 * Represents an attribute of a {@link Type}.
 * 
 */
public class Attribute
{
    private String _name;
    private AttributeType _type;
    private boolean _required;

    /**
     * Creates a new instance of this class.
     * 
     * @param name     the name of this attribute
     * @param type     the datatype of this attribute
     * @param required whether a value is required for this attribute
     */
    public Attribute(String name, AttributeType type, boolean required)
    {
        _name = name;
        _type = type;
        _required = required;
    }

    /**
     * Returns the <b>name</b> value.
     * 
     * @return The name value.
     */
    public String getName()
    {
        return _name;
    }

    /**
     * Returns a <code>String</code> representation of this <code>Attribute</code>.
     * 
     * @return A <code>String</code> representation of this <code>Attribute</code>.
     */
    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "(name=" + _name + ", type=" + (_type == null ? null : _type.getName()) + ", required="
                + _required + ")";
    }
}
