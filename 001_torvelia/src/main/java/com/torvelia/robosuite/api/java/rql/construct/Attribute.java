package com.torvelia.robosuite.api.java.rql.construct;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Map;

/**
 * Represents a named attribute with a typed value.
 * The value's type is one of the known {@link AttributeType}s.
 * This class represents its own map.Entry containing the attribute's name
 * and value pair.
 */
public final class Attribute implements java.util.Map.Entry<String, Object> {
    
    // ---- Static methods --------------------------------------------------------------------
    
    /**
     * Makes a clone of an object that is mutable so that its
     * original value will not be changed by any change to this
     * object once it is part of an attribute.
     */
    private static Object defensiveCopy(Object object) {
    	if (object instanceof Date) {
    		return ((Date) object).clone();
    	} else {
    		return object;
    	}
    }
    
    /**
     * Coerces a value into an acceptable attribute value so long
     * as it is one of the known attribute types.
     * Changes arrays of bytes into a {@link Binary} object.
     * Changes numbers that are in non-conventional classes
     * into either a Long (for nondecimal numbers) or a Double
     * (for decimal) to ensure that the client expectations are met.
     * @param value The value to be coerced.
     * @return The coerced value.
     */
    public static Object coerceToAcceptedValue(Object value) {
        // Change byte[] into Binary.
        if (value instanceof byte[]) {
        	value = new Binary((byte[]) value);
        }
        
        // Ensure that only certain number types are allowed.
        if (value instanceof Number) {
        	value = promoteToLongOrDouble((Number) value);
        }
        
        return value;
    }
    
    /**
     * Takes a number and returns either a {@link Long} or
     * a {@link Double} based upon the type of the number.
     * If the number is not a common type for Robo Suite,
     * then the number will be returned.
     * @param number The number to be tested and coerced.
     * @return The coerced number or the original number.
     */
    private static Number promoteToLongOrDouble(Number number) {
    	if (false
    		|| number instanceof Integer
    		|| number instanceof Short
    		|| number instanceof Byte
    		|| number instanceof BigInteger
    	) {
    		return Long.valueOf(number.longValue());
    	}
    	if (false
    		|| number instanceof Float
    		|| number instanceof BigDecimal
    	) {
    		return Double.valueOf(number.doubleValue());
    	}
    	return number;
    }
    
    
    // ---- Fields ----------------------------------------------------------------------------

    /**
     * The name of the attribute.
     */
    private final String _name;

    /**
     * The value of the attribute.
     */
    private final Object _value;

    /**
     * The type of the attribute. Based on the type of the value.
     */
    private final AttributeType _type;

    // ---- Methods ---------------------------------------------------------------------------
    /**
     * Constructor with both a name and a value object.
     * The value's class must match one of the accepted types.
     * @param name String representation of the name.
     * @param value A valid attribute value, or null for an empty text attribute.
     * @throws NullPointerException if the name was null.
     * @throws InvalidAttributeTypeException if the value is not a valid attribute value.
     */
    public Attribute(String name, Object value) {
        if (name == null) {
			throw new NullPointerException();
		}
        
        // A null value is treated as text.
        _name = name;
        _value = defensiveCopy(value);
        _type = (_value == null)
        	? AttributeType.TEXT :
	        AttributeType.parseAttributeType(_value.getClass());
    }

    /**
     * Constructor with a name, text attribute value and type.
     * The type must match one of the accepted types.
     * The value must be a text representation of the attribute.
     * @param name String representation of the name.
     * @param value A valid attribute text representation, or null for no value.
     * @param type A type representing the form of the text.
     * @throws NullPointerException if the name was null
     * or if the type was null.
     * @throws AttributeParseException if the value is not valid text
     * to parse for the type of attribute parsed as the type.
     */
    public Attribute(String name, String value, AttributeType type) {
        if (name == null) {
			throw new NullPointerException();
		}

        _name = name;
        _value = type.fromString(value);
        _type = type;
    }

    /**
     * Constructor with and a name and a type.
     * The type must match one of the accepted types.
     * The value will be null because nothing was provided to
     * indicate which value should be indicated.
     * @param name String representation of the name.
     * @param type A valid attribute type.
     * @throws NullPointerException if the name was null.
     */
    public Attribute(String name, AttributeType type) {
        if (name == null) {
        	throw new NullPointerException();
        }
        
        _name = name;
        _value = null;
        _type = type;
    }

    /**
     * Constructor with a name, a text attribute value and a type name.
     * The type name must match one of the accepted type names.
     * The value must be a text representation of the attribute.
     * @param name String representation of the name.
     * @param value A valid attribute text representation.
     * @param typeName A type name representing the form of the text.
     * @throws InvalidAttributeTypeException if the typeName was not found
     * to match one of the valid type names. 
     * @throws NullPointerException if the name or the type name was null.
     * @throws AttributeParseException if the value is not valid text
     * to parse for the type of attribute parsed as the type.
     */
    public Attribute(String name, String value, String typeName) {
        this(name, value, AttributeType.parseAttributeType(typeName));
    }
    
    /**
     * Returns the key by which the attribute is known.
     * Same as {@link #getName()}.
     * @return String representation of the key.
     */
    public String getKey() {
        return _name;
    }
    
    /**
     * Returns the name of the attribute.
     * @return Name of the attribute.
     */
    public String getName() {
        return _name;
    }
    
    /**
     * Returns the attribute's type. Based on the value object.
     * If another type is needed, then the {@link Attribute#getValue()}
     * method should be used instead.
     * @return The attribute value's type.
     */
    public AttributeType getType() {
        return _type;
    }

    /**
     * Returns the value of the attribute.
     * @return Object representation of the value.
     */
    public Object getValue() {
        return _value;
    }

    /**
     * Throws an UnsupportedOperationException because
     * the attribute is immutable, unlike a Map.Entry.
     * @param value A valid attribute value.
     * @throws UnsupportedOperationException
     */
    public Object setValue(Object value) {
        throw new UnsupportedOperationException("setValue is not supported");
    }

    /**
     * @see java.util.Map.Entry#equals(Object)
     */
    public boolean equals(Object other) {
        if (this == other) {
        	return true;
        }
        if (!(other instanceof Map.Entry)) {
        	return false;
        }
        
        Map.Entry<?,?> e = (Map.Entry<?,?>)other;
        return (getKey() == null ? e.getKey() == null : getKey().equals(e.getKey())) &&
               (getValue() == null ? e.getValue() == null : getValue().equals(e.getValue()));
    }

    /**
     * @see java.util.Map.Entry#hashCode()
     */
    public int hashCode() {
        return (getKey() == null ? 0 : getKey().hashCode()) ^
           (getValue() == null ? 0 : getValue().hashCode());
    }
    
    /**
     * Returns a simple String representation of the attribute for
     * logging and debugging purposes.
     * @return String representation of the attribute.
     */
    public String toString() {
        return _name + '=' + _value;
    }
}
