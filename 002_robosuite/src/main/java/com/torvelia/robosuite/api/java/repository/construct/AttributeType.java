package com.torvelia.robosuite.api.java.repository.construct;

import java.util.HashMap;
import java.util.Map;

/**
 * Enumerated datatypes for {@link Attribute}s.
 * 
 */
public class AttributeType
{
    // Static object registry:
    private static final Map<String,AttributeType> _attributesByType = new HashMap<String,AttributeType>();

    // Public enumerated static members:
    public static final AttributeType SHORT_TEXT = new AttributeType("Short Text");
    /**
     * Constructing each constant registers it in _attributesByType during class initialization.
     * The map must stay declared above these constants, or it is still null when the constructor
     * runs and class loading fails.
     */
    public static final AttributeType LONG_TEXT = new AttributeType("Long Text");
    public static final AttributeType INTEGER = new AttributeType("Integer");
    public static final AttributeType NUMBER = new AttributeType("Number");
    public static final AttributeType BOOLEAN = new AttributeType("Boolean");
    public static final AttributeType CHARACTER = new AttributeType("Character");
    public static final AttributeType PASSWORD = new AttributeType("Password");
    public static final AttributeType HTML = new AttributeType("Html");
    public static final AttributeType XML = new AttributeType("Xml");
    public static final AttributeType DATE = new AttributeType("Date");
    public static final AttributeType BINARY = new AttributeType("Binary");
    public static final AttributeType IMAGE = new AttributeType("Image");
    public static final AttributeType PDF = new AttributeType("PDF");
    public static final AttributeType PROPERTIES = new AttributeType("Properties");
    public static final AttributeType SESSION = new AttributeType("Session");
    public static final AttributeType CURRENCY = new AttributeType("Currency");
    public static final AttributeType COUNTRY = new AttributeType("Country");
    public static final AttributeType LANGUAGE = new AttributeType("Language");
    public static final AttributeType REFIND_KEY = new AttributeType("Refind Key");
    public static final AttributeType EXCEL = new AttributeType("Excel");
    public static final AttributeType JSON = new AttributeType("Json");
    /**
     * UNKNOWN is kept out of the registry, so it comes back only as the fallback, including for
     * the name "Unknown".
     */
    public static final AttributeType UNKNOWN = new AttributeType("Unknown", true);

    /**
     * Parses an {@link AttributeType} from a String.
     * 
     * <p>
     * If the <code>typeName</code> is not recognised, {@link #UNKNOWN} is returned.
     * </p>
     * 
     * @param typeName
     * @return the corresponding {@link AttributeType}
     */
    public static AttributeType parseAttributeType(String typeName)
    {
        // Matching is exact and case-sensitive. "Short Text" finds SHORT_TEXT, while "short text"
        // or "SHORT_TEXT" give UNKNOWN. HashMap accepts a null key, so a null typeName also gives
        // UNKNOWN.
        AttributeType parsedType = _attributesByType.get(typeName);

        if (null != parsedType)
        {
            return parsedType;
        }

        return AttributeType.UNKNOWN;
    }

    // Instance Members
    private String _name;

    /**
     * Creates a new instance of this class.
     * 
     */
    private AttributeType(String name)
    {
        // Both constructors are private, so the constants above are the only instances, and types
        // can be compared with ==.
        this(name, false);
    }

    /**
     * Creates a new instance of this class.
     * 
     */
    private AttributeType(String name, boolean isUnknownType)
    {
        _name = name;

        // Push type into registry:
        if (!isUnknownType)
        {
            // If two constants shared a name, the later one would replace the earlier one here.
            _attributesByType.put(name, this);
        }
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
     * Returns a <code>String</code> representation of this <code>AttributeType</code>.
     * 
     * @return A <code>String</code> representation of this <code>AttributeType</code>.
     */
    @Override
    public String toString()
    {
        return "AttributeType(name=" + _name + ")";
    }
}
