package com.torvelia.robosuite.api.java.repository.construct;

/**
 * POJO for a Robosuite type.
 * 
 */
public class Type
{
    /**
     * The name of this Type.
     */
    private String _typeName;

    /**
     * Any attributes associated with this Type. 
     */
    private Attribute[] _attributes;

    /**
     * Creates a new instance of this class.
     * 
     * @param typeName        the name of this type
     * @param attributes      the attributes associated with this type
     */
    public Type(String typeName, Attribute[] attributes)
    {
        // The attributes array is kept by reference, not copied.
        _typeName = typeName;
        _attributes = attributes;
    }

    /**
     * Returns the <b>typeName</b> value.
     * 
     * @return The typeName value.
     */
    public String getTypeName()
    {
        return _typeName;
    }

    /**
     * Returns the <b>attributes</b> value.
     * 
     * @return The attributes value.
     */
    public Attribute[] getAttributes()
    {
        return _attributes;
    }

    /**
     * Returns an {@link Attribute} with a given attribute name.
     * 
     * <p>
     * If an attribute cannot be found, <code>null</code> is returned.
     * </p>
     * 
     * @param attributeName the name of the attribute
     * @return the {@link Attribute} (or <code>null</code>)
     */
    public Attribute getAttributeByName(String attributeName)
    {
        // The first attribute whose name equals attributeName wins. A null attributeName returns
        // null. A null attributes array, or an attribute with a null name, makes this throw.
        for (int i = 0; i < _attributes.length; i++)
        {
            if (_attributes[i].getName().equals(attributeName))
            {
                return _attributes[i];
            }
        }

        return null;
    }

    /**
     * Returns a <code>String</code> representation of this <code>Type</code>.
     * 
     * @return A <code>String</code> representation of this <code>Type</code>.
     */
    @Override
    public String toString()
    {
        // An empty attributes array prints as "Type(name=x, attributes())".
        StringBuffer sb = new StringBuffer("Type(name=").append(_typeName).append(", attributes(");

        int _attributesLength = _attributes.length;

        for (int i = 0; i < _attributesLength; i++)
        {
            Attribute attribute = _attributes[i];

            sb.append(attribute);

            // The separator goes between elements only, never after the last one.
            if (i != _attributes.length - 1)
            {
                sb.append(", ");
            }
        }

        sb.append("))");

        return sb.toString();
    }
}
