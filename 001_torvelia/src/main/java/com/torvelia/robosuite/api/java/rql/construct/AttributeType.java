package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.Debug;
import com.torvelia.robosuite.api.java.util.LocaleAndTimeZoneIndependentDateUtil;
import com.torvelia.robosuite.api.java.util.SerializationUtil;
import com.torvelia.robosuite.common.clip.version1.action.Action;
import com.torvelia.robosuite.common.clip.version1.change.Changes;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Represents the type of an attribute value.
 * Maps each type name to the Java class of its values and converts
 * values of the type to and from their string representations.
 * Indicates whether or not a type is complex, meaning that its values
 * are serialized objects.
 */
public final class AttributeType implements Serializable {
    
    // ---- Serialization Version ------------------------------------------------------
    private static final long serialVersionUID = -7194543237688760834L;
    
    
    // ---- Private Classes ------------------------------------------------------------
    
    /**
     * Interface for handling the conversion to and
     * from string representations of values.
     * Provides an abstraction through which all type
     * conversions to and from the string values
     * are performed.
     */
    private interface Converter {
        
        /**
         * Parses a string representation of the value for
         * the type. This method converts the value to an
         * acceptable attribute value type.
         * @param serialized The serialized string representation.
         * @return The attribute value object.
         * @throws Exception if the string cannot be parsed into
         * an attribute value.
         */
        Object fromString(String serialized) throws Exception;
        
        /**
         * Returns a string representation of the value as used by the
         * implementing type utility class. This method converts
         * the acceptable attribute value type into a string for serialization.
         * The string representation should be able to be parsed
         * by the associated {@link #fromString(String)} method.
         * @param value The attribute value object.
         * @return The serialized string representation of the value.
         * @throws Exception if the value cannot be serialized.
         */
        String toString(Object value) throws Exception;
    }
    
    /**
     * Converter for handling text values.
     * Provides an abstraction through which all type conversions to and
     * from the string values are performed for the TEXT attribute type.
     */
    private static class TextConverter implements Converter {
        
        /**
         * @see Converter#fromString(String)
         */
        public Object fromString(String serialized) {
            return serialized;
        }

        /**
         * @see Converter#toString(Object)
         */
        public String toString(Object value) throws Exception {
            return (String) value;
        }
    }

    /**
     * Converter for handling date values.
     * Provides an abstraction through which all type conversions to and
     * from the string values are performed for the DATE attribute type.
     */
    private static class DateConverter implements Converter {
        
        /**
         * @see Converter#fromString(String)
         */
        public Object fromString(String serialized) throws Exception {
            return LocaleAndTimeZoneIndependentDateUtil.fromString(serialized);
        }

        /**
         * @see Converter#toString(Object)
         */
        public String toString(Object value) throws Exception {
            return LocaleAndTimeZoneIndependentDateUtil.toString((Date) value);
        }
    }

    /**
     * Converter for handling numeric values.
     * Provides an abstraction through which all type conversions to and
     * from the string values are performed for the number attribute type.
     */
    private static class NumberConverter implements Converter {
        
        /**
         * @see Converter#fromString(String)
         */
        public Object fromString(String serialized) throws Exception {
            return Double.valueOf(serialized);
        }

        /**
         * @see Converter#toString(Object)
         */
        public String toString(Object value) throws Exception {
            return value.toString();
        }
    }

    /**
     * Converter for handling integer values.
     * Provides an abstraction through which all type conversions to and
     * from the string values are performed for the integer attribute type.
     */
    private static class IntegerConverter implements Converter {
        
        /**
         * @see Converter#fromString(String)
         */
        public Object fromString(String serialized) throws Exception {
            return Long.valueOf(serialized);
        }

        /**
         * @see Converter#toString(Object)
         */
        public String toString(Object value) throws Exception {
            return value.toString();
        }
    }

    /**
     * Converter for handling boolean values.
     * Provides an abstraction through which all type conversions to and
     * from the string values are performed for the boolean attribute type.
     */
    private static class BooleanConverter implements Converter {
        
        /**
         * @see Converter#fromString(String)
         */
        public Object fromString(String serialized) throws Exception {
            return Boolean.valueOf(serialized);
        }

        /**
         * @see Converter#toString(Object)
         */
        public String toString(Object value) throws Exception {
            return value.toString();
        }
    }

    /**
     * Converter for handling binary values.
     * Provides an abstraction through which all type conversions to and
     * from the string values are performed for the binary attribute type.
     */
    private static class BinaryConverter implements Converter {
        
        /**
         * @see Converter#fromString(String)
         */
        public Object fromString(String serialized) throws Exception {
            return Binary.valueOfBase64(serialized);
        }

        /**
         * @see Converter#toString(Object)
         */
        public String toString(Object value) throws Exception {
            return ((Binary) value).toBase64String();
        }
    }
    
    /**
     * Converter for handling character values.
     * Provides an abstraction through which all type conversions to and
     * from the string values are performed for the character attribute type.
     */
    private static class CharacterConverter implements Converter {
        
        /**
         * @see Converter#fromString(String)
         */
        public Object fromString(String serialized) throws Exception {
            return Character.valueOf(serialized.charAt(0));
        }

        /**
         * @see Converter#toString(Object)
         */
        public String toString(Object value) throws Exception {
            return value.toString();
        }
    }
    
    /**
     * Converter for handling session values.
     * Provides an abstraction through which all type conversions to and
     * from the string values are performed for the session attribute type.
     */
    private static class SessionConverter implements Converter {
        
        /**
         * @see Converter#fromString(String)
         */
        public Object fromString(String serialized) throws Exception {
			return SerializationUtil.deserializeFromBase64(serialized);
        }

        /**
         * @see Converter#toString(Object)
         */
        public String toString(Object value) throws Exception {
			return SerializationUtil.serializeToBase64(value);
        }

    }
    
    /**
     * Converter for handling change values.
     * Provides an abstraction through which all type conversions to and
     * from the string values are performed for the changes attribute type.
     */
    private static class ChangesConverter implements Converter {
        
        /**
         * @see Converter#fromString(String)
         */
        public Object fromString(String serialized) throws Exception {
			return SerializationUtil.deserializeFromBase64(serialized);
        }

        /**
         * @see Converter#toString(Object)
         */
        public String toString(Object value) throws Exception {
			return SerializationUtil.serializeToBase64(value);
        }

    }
    
    /**
     * Converter for handling action values.
     * Provides an abstraction through which all type conversions to and
     * from the string values are performed for the action attribute type.
     */
    private static class ActionConverter implements Converter {
        
        /**
         * @see Converter#fromString(String)
         */
        public Object fromString(String serialized) throws Exception {
			return SerializationUtil.deserializeFromBase64(serialized);
        }

        /**
         * @see Converter#toString(Object)
         */
        public String toString(Object value) throws Exception {
			return SerializationUtil.serializeToBase64(value);
        }

    }
    
    /**
     * Converter for handling cookie values.
     * Provides an abstraction through which all type conversions to and
     * from the string values are performed for the cookies attribute type.
     */
    private static class CookiesConverter implements Converter {
        
        /**
         * @see Converter#fromString(String)
         */
        public Object fromString(String serialized) throws Exception {
			return SerializationUtil.deserializeFromBase64(serialized);
        }

        /**
         * @see Converter#toString(Object)
         */
        public String toString(Object value) throws Exception {
			return SerializationUtil.serializeToBase64(value);
        }

    }

    // ---- Constants ------------------------------------------------------------------
    
    /**
     * Default logger.
     */
    private static final Debug _DEBUG = Debug.getDebug(AttributeType.class);
    
    /**
     * String text attribute type.
     */
    public static final AttributeType TEXT =
            new AttributeType("text", String.class, new TextConverter());
    
    /**
     * Integer (long) numeric attribute type.
     */
    public static final AttributeType INTEGER =
        new AttributeType("integer", Long.class, new IntegerConverter());

    /**
     * Double numeric attribute type.
     */
    public static final AttributeType NUMBER =
            new AttributeType("number", Double.class, new NumberConverter());

    /**
     * Date attribute type.
     */
    public static final AttributeType DATE =
            new AttributeType("date", Date.class, new DateConverter());

    /**
     * Boolean attribute type.
     */
    public static final AttributeType BOOLEAN =
            new AttributeType("boolean", Boolean.class, new BooleanConverter());

    /**
     * Binary attribute type.
     */
    public static final AttributeType BINARY =
            new AttributeType("binary", Binary.class, new BinaryConverter());

    /**
     * Character attribute type.
     */
    public static final AttributeType CHARACTER =
            new AttributeType("character", Character.class, new CharacterConverter());

    /**
     * Session attribute type. 
     */
    public static final AttributeType SESSION =
            new AttributeType("session", Session.class, new SessionConverter(), true);
    
    /**
     * Changes attribute type. 
     */
    public static final AttributeType CHANGES =
            new AttributeType("changes", Changes.class, new ChangesConverter(), true);
    
    /**
     * Action attribute type. 
     */
    public static final AttributeType ACTION =
            new AttributeType("action", Action.class, new ActionConverter(), true);
    
    /**
     * Cookies attribute type. 
     */
    public static final AttributeType COOKIES =
            new AttributeType("cookies", Cookies.class, new CookiesConverter(), true);

    // ---- Static -----------------------------------------------------------------------

    /**
     * Array of the attribute types.
     */
    private static final AttributeType []TYPE_ARRAY = {
            TEXT,
            INTEGER,
            NUMBER,
            DATE,
            BOOLEAN,
            BINARY,
            CHARACTER,
            SESSION,
			CHANGES,
            ACTION,
            COOKIES,
    };

    /**
     * Read-only List of the attribute types.
     */
    public static final List ATTRIBUTE_TYPES =
            Collections.unmodifiableList(Arrays.asList(TYPE_ARRAY));

	/**
	 * Returns the type with the given type name, ignoring case and
	 * surrounding whitespace.
	 * Searches the known attribute types for the type with the given name.
	 * If the type cannot be matched up, then an {@link InvalidAttributeTypeException}
	 * is thrown to indicate the failure.
	 * @param typeName The name of the attribute type to be retrieved.
	 * @return The type with the given name.
	 * @throws InvalidAttributeTypeException if no type matched the given name.
	 * @throws NullPointerException if the type name was <code>null</code>.
	 * @see #ATTRIBUTE_TYPES
	 */
    public static AttributeType parseAttributeType(String typeName) {
    	typeName = typeName.trim();
        for (int index = 0; index < TYPE_ARRAY.length; index++) {
			final AttributeType type = TYPE_ARRAY[index];
        	if (typeName.equalsIgnoreCase(type.getTypeName())) {
            	return type;
            }
        }
        throw new InvalidAttributeTypeException(typeName);
    }

	/**
	 * Returns a type compatible with the given class.
	 * Searches the known attribute types for the first type whose class
	 * is assignable from the given class.
	 * If the class cannot be matched up, then an {@link InvalidAttributeTypeException}
	 * is thrown to indicate the failure.
	 * @param type The class of the attribute type to be retrieved.
	 * @return The type with the given class.
	 * @throws InvalidAttributeTypeException if no type found for the given class.
	 * @throws NullPointerException if the type class was <code>null</code>.
	 * @see #ATTRIBUTE_TYPES
	 */
    public static AttributeType parseAttributeType(Class type) {
        for (int index = 0; index < TYPE_ARRAY.length; index++) {
			final AttributeType attributeType = TYPE_ARRAY[index];
        	if (attributeType.getType().isAssignableFrom(type)) {
				return attributeType;
            }
        }
        throw new InvalidAttributeTypeException(type);
    }
    
    // ---- Fields ----------------------------------------------------------------------------

    /**
     * The name of the type. The only state kept when serialized.
     */
    private final String _typeName;
    
    /**
     * The actual type object.
     */
    private final transient Class _type;
    
    /**
     * The converter for this type.
     */
    private final transient Converter _converter;
    
    /**
     * Indicates whether this type is a complex type, whose values
     * are serialized objects.
     */
    private final transient boolean _complex;

    // ---- Constructors ----------------------------------------------------------------------
    
    /**
     * The AttributeType constructor.
     * Sets all the values of the object.
     * @param name String representation of this attribute type.
     * @param type The actual type representation for this AttributeType.
     * @param converter The object that handles the translation of objects to
     * and from this object.
     * @param complex Whether this is a complex type.
     */
    private AttributeType(String name, Class type, Converter converter, boolean complex) {
        _typeName = name;
        _type = type;
        _converter = converter;
        _complex = complex;
    }
    
    /**
     * The AttributeType constructor.
     * Sets all the values of the object.
     * @param name String representation of this attribute type.
     * @param type The actual type representation for this AttributeType.
     * @param converter The object that handles the translation of objects to
     * and from this object.
     */
    private AttributeType(String name, Class type, Converter converter) {
        this(name, type, converter, false);
    }
    
    // ---- Methods ---------------------------------------------------------------------------
    
    /**
     * Returns the type value for this attribute type.
     * The type is the Java type that is used to represent
     * the attribute type.
     * @return The Java type for the attribute type.
     */
    public Class getType() {
        return _type;
    }
    
    /**
     * Returns the name of the attribute type.
     * @return The name of the type used to indicate the type.
     */
    public String getTypeName() {
        return _typeName;
    }
    
    /**
	 * Parses objects of this type from strings.
	 * @param serialized Serialized representation of the object.
	 * @return Object representation of the string, or null if the string was null.
     * @throws AttributeParseException if the string cannot be parsed into
     * a compatible object.
	 */
    public Object fromString(String serialized) {
    	if (serialized == null) {
			return null;
		}
    	try {
			return _converter.fromString(serialized);
		} catch (Exception exception) {
        	if (_DEBUG.isOn()) { _DEBUG.log(exception); }
			throw new AttributeParseException(this, serialized);
		}
    }

	/**
	 * Returns the serialized string representation for the given object value.
	 * The object value's type must match this type.
	 * That means that its class must be an instance of the type for this class.
	 * The serialized string representation should be able to be parsed
	 * by the associated {@link #fromString(String)} method.
	 * @param value The object value to be serialized.
	 * @return The serialized string representation of the value,
	 * or an empty string if the value was null.
	 * @throws IllegalArgumentException if the object value could not be
	 * serialized or it was not of a matching type for this object.
	 */
    public String toString(Object value) {
        try {
			if (value == null) {
				return "";
			}
			if (!_type.isInstance(value)) {
				throw new IllegalArgumentException(
					"This class can only parse values that are instances of " + _type
				);
			}
			return _converter.toString(value);
		} catch (Exception exception) {
        	if (_DEBUG.isOn()) { _DEBUG.log(exception); }
			throw new IllegalArgumentException(
				"Could not convert value to string"
			);
		}
    }
    
    /**
     * Returns whether this is a complex type, whose values
     * are serialized objects.
     * @return Whether this is a complex type.
     */
    public boolean isComplex() {
    	return _complex;
    }

    /**
     * Returns a simple String representation of the AttributeType
     * for logging and debugging purposes.
     * @return String representation of the AttributeType.
     */
    public String toString() {
        return "AttributeType(typeName=" + _typeName + ", type=" + _type + ')';
    }
    
    /**
     * Resolves a deserialized type to the matching shared constant.
     */
    public Object readResolve() throws ObjectStreamException {
		try {
			AttributeType tmp = parseAttributeType(getTypeName());
			return tmp;
		} catch (InvalidAttributeTypeException e) {
			throw new InvalidObjectException(String.valueOf(e));
		}
	}
}
