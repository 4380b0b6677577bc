package com.torvelia.robosuite.api.java.rql.construct;

/**
 * Exception class used when a string value cannot be parsed as a value
 * of a given {@link AttributeType}.
 */
public class AttributeParseException extends IllegalArgumentException {

    /**
     * The attribute type that the value could not be parsed to.
     */
    private final AttributeType _attributeType;
    /**
     * The string value that the exception was thrown for.
     */
    private final String _value;
    
    private static final long serialVersionUID = -6082275099155613672L;


    /**
     * Creates an instance using the specified parameters.
     * @param aAttributeType the attribute type that the value could not be parsed to.
     * @param aValue the string value that the exception was thrown for.
     */
    public AttributeParseException(AttributeType aAttributeType, String aValue) {
        super("The attribute value \"" + aValue + "\" could not be parsed as the type " + aAttributeType + '.');

        _attributeType = aAttributeType;
        _value = aValue;
    }


    /**
     * Gets the attribute type that this exception relates to.
     * @return the attribute type that this exception relates to
     */
    public AttributeType getAttributeType() {
        return _attributeType;
    }

    /**
     * Gets the string value that could not be parsed.
     * @return the string value that this exception relates to
     */
    public String getValue() {
        return _value;
    }

}
