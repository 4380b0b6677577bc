package com.torvelia.robosuite.api.java.repository.construct;

/**
 * Represents an input object for a {@link RobotSignature}.
 * 
 */
public class InputObject
{
    private String _variableName;
    private String _typeName;
    private InputAttribute[] _attributes;

    /**
     * Creates a new instance of this class.
     */
    public InputObject(String variableName, String typeName, InputAttribute[] attributes)
    {
        _variableName = variableName;
        _typeName = typeName;
        _attributes = attributes;
    }

    /**
     * Returns the <b>variableName</b> value.
     * 
     * @return The variableName value.
     */
    public String getVariableName()
    {
        return _variableName;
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
    public InputAttribute[] getAttributes()
    {
        return _attributes;
    }

    /**
     * Returns an {@link InputAttribute} with a given attribute name.
     * 
     * <p>
     * If an attribute cannot be found, <code>null</code> is returned.
     * </p>
     * 
     * @param attributeName the name of the attribute
     * @return the {@link InputAttribute} (or <code>null</code>)
     */
    public InputAttribute getAttributeByName(String attributeName)
    {
        // The first attribute whose name equals attributeName wins. A null attributeName finds
        // nothing and returns null. A null attributes array, or an attribute with a null name,
        // makes this throw.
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
     * Returns a <code>String</code> representation of this <code>InputObject</code>.
     * 
     * @return A <code>String</code> representation of this <code>InputObject</code>.
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer("InputObject(name=");
        sb.append(_variableName).append(", typeName=").append(_typeName).append(", attributes(");

        // A null attributes array makes this throw.
        int _attributesLength = _attributes.length;

        for (int i = 0; i < _attributesLength; i++)
        {
            InputAttribute attribute = _attributes[i];

            sb.append(attribute);

            // The separator goes between elements only, so no comma follows the last one. An empty
            // array prints "attributes())".
            if (i != _attributes.length - 1)
            {
                sb.append(", ");
            }
        }

        sb.append("))");

        return sb.toString();
    }
}
