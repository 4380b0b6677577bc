package com.torvelia.robosuite.api.java.rql.construct;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Map;

/**
 *  Represents an attribute of a record whose value has a strongly defined type.
 */
public final class Attribute implements Map.Entry {

    private static Object defensiveCopy(Object aValue) {
        if (aValue instanceof Date) {
            return ((Date) aValue).clone(); //the only mutable RQL type
        } else {
            return aValue;
        }
    }
    
    /**
     * Converts a value into a valid value for an Attribute.
     * @param aValue a value that is to be converted into a valid value.
     * @return the argument aValue converted into a valid value if necessary, else
     * returns the original object.
     */
    public static Object coerceToAcceptedValue(Object aValue) {
        Object result = aValue;
        if (result instanceof byte[]) {
            result = new Binary((byte[]) result);
        }
        if (result instanceof Number) {
            result = promoteToLongOrDouble((Number) result);
        }
        return result;
    }
    private final String _name;




    /**
     *  Promote the Number object to a Long or Double.
     *
     * @param aNumber  The Number to promote.
     * @return  A Number representing the same value as the argument, but which is one
     * of the supported numeric types.
     */
    private static Number promoteToLongOrDouble(final Number aNumber) {
        if (aNumber instanceof Integer || 
            aNumber instanceof Short ||
            aNumber instanceof Byte ||
            aNumber instanceof BigInteger) {
            return Long.valueOf(aNumber.longValue());
        }
        if (aNumber instanceof Float ||
            aNumber instanceof BigDecimal) {
            return Double.valueOf(aNumber.doubleValue());
        }
        return aNumber;
    }

    
    private final Object _value;


    private final AttributeType _type;


    /**
     *  Creates an attribute with the specified name and value.
     * @param inName the name of the attribute.
     * @param inValue the value of the attribute.
     */
    public Attribute(final String inName, final Object inValue) {
        if (inName == null) {
            throw new NullPointerException();
        }
        _name = inName;
        _value = defensiveCopy(inValue);
        _type = _value == null ? AttributeType.TEXT : AttributeType.parseAttributeType(_value.getClass());
    }


    /**
     *  Creates an attribute using the specified parameters.
     * @param inName the name of the attribute.
     * @param inValue the value of the attribute which must be an object of the indicated type.
     * @param inType the type of the attribute value.
     */
    public Attribute(final String inName, final String inValue, final AttributeType inType) {
        if (inName == null) {
            throw new NullPointerException();
        }
        _name = inName;
        _value = inType.fromString(inValue);
        _type = inType;
    }
    
    /**
     * Creates an attribute using the specified parameters
     * @param aName the name of the attribute.
     * @param aType the type of the attribute.
     */
    public Attribute(final String aName, final AttributeType aType) {
       if (aName==null) {
           throw new NullPointerException(); 
       }
       _name = aName;
       _value = null;
       _type = aType;
    }

    
    /**
     *  Creates an attribute using the specified parameters.
     * @param inName the name of the attribute.
     * @param inValue the value of the attribute which must be an object of the indicated type.
     * @param inTypeName the name of the type of the attribute.
     */
    public Attribute(final String inName, final String inValue, final String inTypeName) {
        this(inName, inValue, AttributeType.parseAttributeType(inTypeName));
    }



    /**
     * Returns the name of the attribute as a key for this Map.Entry.
     * @return the name of this Attribute to be treated as a key
     * for a Map.Entry.
     */
    public Object getKey() {
        return _name;
    }


    /**
     *  Gets the name of the attribute.
     */
    public String getName() {
        return _name;
    }


    /**
     *  Gets the type of the attribute.
     */
    public AttributeType getType() {
        return _type;
    }


    /**
     * Gets the value of this Attribute, to be treated as a value in
     * a Map.Entry.
     * @return the value of the Attribute
     */
    public Object getValue() {
        return _value;
    }

    
    /**
     * This method is not supported because an Attribute is immutable.
     */
    public Object setValue(final Object value) {
        throw new UnsupportedOperationException("setValue is not supported");
    }

    public boolean equals(final Object aObject) {
        if (this == aObject) {
            return true;
        }
        if (!(aObject instanceof Map.Entry)) {
            return false;
        }

        Map.Entry theOther = (Map.Entry) aObject;
        
        return 
            (getKey()==null ? theOther.getKey()==null : getKey().equals(theOther.getKey())) &&  
            (getValue()==null ? theOther.getValue()==null : getValue().equals(theOther.getValue()));
    }
    
    public int hashCode() {
        return (getKey()   == null ? 0 : getKey().  hashCode()) ^
               (getValue() == null ? 0 : getValue().hashCode());
    }


    /**
     *  String representation of this attribute.
     */
    public String toString() {
        return _name + '=' + _value;
    }
}
