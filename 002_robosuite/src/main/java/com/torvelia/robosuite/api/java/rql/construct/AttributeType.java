/*
 * Defines the fixed set of attribute value types, each pairing a type name, a Java class and a
 * Converter that turns values to and from strings. The public constants are gathered in
 * TYPE_ARRAY, which both parseAttributeType overloads scan in declaration order. Instance
 * fromString and toString delegate to the converter and rethrow any failure as an
 * IllegalArgumentException subtype. Only the type name is serialized, and readResolve swaps a
 * deserialized copy for the matching constant.
 */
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

public final class AttributeType implements Serializable {

    /**
     * Implementations may throw any exception, because the AttributeType wrappers catch it and
     * report it in one form.
     */
    private interface Converter {
        Object fromString(String aStringValue) throws Exception;


        String toString(Object aValue) throws Exception;
    }


    private static class TextConverter implements Converter {
        public Object fromString(String aStringValue) {
            return aStringValue;
        }


        public String toString(Object aValue) throws Exception {
            return (String) aValue;  //Throws ClassCastException if incorrect type.
        }
    }

    private static class DateConverter implements Converter {
        public Object fromString(String aStringValue) throws Exception {
            return LocaleAndTimeZoneIndependentDateUtil.fromString(aStringValue);
        }


        public String toString(Object aValue) throws Exception {
            return LocaleAndTimeZoneIndependentDateUtil.toString((Date) aValue);
        }
    }


    private static class NumberConverter implements Converter {
        public Object fromString(String aStringValue) throws Exception {
            // Double.valueOf accepts forms such as "1e3", giving 1000.0, while non-numeric text
            // throws NumberFormatException, which fromString reports as AttributeParseException.
            return Double.valueOf(aStringValue);
        }


        public String toString(Object aValue) throws Exception {
            return aValue.toString();
        }
    }


    private static class IntegerConverter implements Converter {
        public Object fromString(String aStringValue) throws Exception {
            // Long.valueOf rejects decimals, so "42" gives 42L but "1.5" fails.
            return Long.valueOf(aStringValue);
        }


        public String toString(Object aValue) throws Exception {
            return aValue.toString();
        }
    }


    private static class BooleanConverter implements Converter {
        public Object fromString(String aStringValue) throws Exception {
            // Boolean.valueOf never throws: only "true" in any letter case gives true, so "yes"
            // parses to false rather than failing.
            return Boolean.valueOf(aStringValue);
        }


        public String toString(Object aValue) throws Exception {
            return aValue.toString();
        }
    }


    private static class BinaryConverter implements Converter {
        public Object fromString(String aStringValue) throws Exception {
            return Binary.valueOfBase64(aStringValue);
        }


        public String toString(Object aValue) throws Exception {
            return ((Binary) aValue).toBase64String();
        }
    }


    private static class CharacterConverter implements Converter {
        public Object fromString(String aStringValue) throws Exception {
            // Only the first character is kept, so "abc" gives 'a'; an empty string throws
            // StringIndexOutOfBoundsException, which becomes AttributeParseException.
            return aStringValue.charAt(0);
        }


        public String toString(Object aValue) throws Exception {
            return aValue.toString();
        }
    }

    /**
     * The session, changes, action and cookies converters share one scheme: the value is
     * serialized by SerializationUtil and carried as a base64 string.
     */
    private static class SessionConverter implements Converter {
        public Object fromString(String aStringValue) throws Exception {
            return SerializationUtil.deserializeFromBase64(aStringValue);
        }


        public String toString(Object aValue) throws Exception {
            return SerializationUtil.serializeToBase64(aValue);
        }
    }


    private static class ChangesConverter implements Converter {
        public Object fromString(String aStringValue) throws Exception {
            return SerializationUtil.deserializeFromBase64(aStringValue);
        }


        public String toString(Object aValue) throws Exception {
            return SerializationUtil.serializeToBase64(aValue);
        }
    }


    private static class ActionConverter implements Converter {
        public Object fromString(String aStringValue) throws Exception {
            return SerializationUtil.deserializeFromBase64(aStringValue);
        }


        public String toString(Object aValue) throws Exception {
            return SerializationUtil.serializeToBase64(aValue);
        }
    }

    private static class CookiesConverter implements Converter {
        public Object fromString(String aStringValue) throws Exception {
            return SerializationUtil.deserializeFromBase64(aStringValue);
        }


        public String toString(Object aValue) throws Exception {
            return SerializationUtil.serializeToBase64(aValue);
        }
    }


    /**
     *  Parses the specified type name to return its corresponding type object.
     * @param inTypeName a RQL type name.
     * @return  the type object for the specified name.
     * @throws com.torvelia.robosuite.api.java.rql.construct.InvalidAttributeTypeException
     * if the argument is not a RQL type name.
     */
    public static AttributeType parseAttributeType(String inTypeName) {
        // A null name throws NullPointerException here; surrounding whitespace is ignored and
        // matching ignores case, so " Integer " finds INTEGER.
        inTypeName = inTypeName.trim();
        for (int i = 0; i < TYPE_ARRAY.length; ++i) {
            AttributeType type = TYPE_ARRAY[i];
            if (inTypeName.equalsIgnoreCase(type.getTypeName())) {
                return type;
            }
        }
        throw new InvalidAttributeTypeException(inTypeName);
    }

    /**
     * Returns the first type in TYPE_ARRAY whose class is the given class or a supertype of it.
     * Long.class gives INTEGER, but Integer.class matches nothing and throws, since Long is not a
     * supertype of Integer.
     */
    public static AttributeType parseAttributeType(final Class aJavaClass) {
        for (int i=0;i<TYPE_ARRAY.length;i++) {
            final AttributeType type = TYPE_ARRAY[i];
            if (type.getType().isAssignableFrom(aJavaClass)) {
                return type;
            }
        }
        throw new InvalidAttributeTypeException(aJavaClass);
    }


    /**
     *  TEXT attribute type.
     */
    public static final AttributeType TEXT = 
        new AttributeType("text", String.class, new TextConverter());


    /**
     * Int (integer) data type.
     */
    public static final AttributeType INTEGER = 
        new AttributeType("integer", Long.class, new IntegerConverter());


    /**
     * Number (Real, or Floating-point) data type.
     */
    public static final AttributeType NUMBER =
        new AttributeType("number", Double.class, new NumberConverter());


    /**
     * Date (timestamp) data type.
     */
    public static final AttributeType DATE =
        new AttributeType("date", Date.class, new DateConverter());


    /**
     * Boolean data type
     */
    public static final AttributeType BOOLEAN =
        new AttributeType("boolean", Boolean.class, new BooleanConverter());


    /**
     * Binary data type
     */
    public static final AttributeType BINARY =
        new AttributeType("binary", Binary.class, new BinaryConverter());


    /**
     * Character data type
     */
    public static final AttributeType CHARACTER =
        new AttributeType("character", Character.class, new CharacterConverter());


    /**
     * Session data type
     */
    public static final AttributeType SESSION =
        new AttributeType("session", Session.class, new SessionConverter(), true);

    /**
     * Cookies data type
     */
    public static final AttributeType COOKIES =
        new AttributeType("cookies", Cookies.class, new CookiesConverter(), true);


    /**
     * Changes data type
     */
    public static final AttributeType CHANGES =
        new AttributeType("changes", Changes.class, new ChangesConverter(), true);


    /**
     * Action data type
     */
    public static final AttributeType ACTION =
        new AttributeType("action", Action.class, new ActionConverter(), true);

    /**
     * Static fields initialize in textual order, so this array must stay below the constants it
     * lists or it would hold nulls; its order also sets lookup precedence for both
     * parseAttributeType overloads.
     */
    private static final AttributeType[] TYPE_ARRAY = {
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
            COOKIES
    };


    /**
     * List of all AttributeType instances.
     */
    public static final List ATTRIBUTE_TYPES = 
        Collections.unmodifiableList(Arrays.asList(TYPE_ARRAY));

    private static final long serialVersionUID = -7194543237688760834L;

    private static final Debug _DEBUG = Debug.getDebug(AttributeType.class);
    /**
     * Only _typeName is written when serialized; a deserialized copy has default values in these
     * transient fields until readResolve replaces it with the constant of the same name.
     */
    private final transient Converter _converter;
    private final transient boolean _complex;

    private final transient Class _type;

    private final String _typeName;

    private AttributeType(final String inTypeName, final Class inType, final Converter aConverter) {
      this(inTypeName, inType, aConverter, false);
    }

    
    private AttributeType(final String inTypeName, final Class inType, final Converter aConverter, final boolean aComplex) {
        _typeName = inTypeName;
        _type = inType;
        _converter = aConverter;
        _complex = aComplex;
    }
    
    
    /**
     *  Gets the Java class that objects of this type are instances of.
     */
    public Class getType() {
        return _type;
    }


    /**
     *  Gets this type's name.
     */
    public String getTypeName() {
        return _typeName;
    }


    /**
     *  Converts the specified string to the object representation of this type.
     */
    public Object fromString(final String aStringValue) {
        // Null passes straight through without calling the converter, so an Attribute built from a
        // null string gets a null value for any type.
        if (aStringValue == null) {
            return null;
        }
        try {
            return _converter.fromString(aStringValue);
        } catch (final Exception ex) {
            if (_DEBUG.isOn()) {
                _DEBUG.log(ex);
            }
            // Every converter failure, whatever its class, becomes an AttributeParseException
            // naming this type and the input text; the original exception is seen only through
            // debug logging.
            throw new AttributeParseException(this, aStringValue);
        }
    }


    /**
     *  Converts the specified attribute value to its string representation.
     */
    public String toString(final Object aValue) {
        try {
            // Null becomes the empty string, which does not map back to null: TEXT.fromString("")
            // returns "" and INTEGER.fromString("") fails to parse.
            if (aValue == null) {
                return "";
            }
            // This check runs inside the try, so its specific message is also replaced by the
            // generic one thrown below.
            if (!_type.isInstance(aValue)) {
                throw new IllegalArgumentException("This class can only parse values that are instances of " + _type);
            }
            return _converter.toString(aValue);
        } catch (final Exception ex) {
            if (_DEBUG.isOn()) {
                _DEBUG.log(ex);
            }
            throw new IllegalArgumentException("Could not convert value to string");
        }
    }

    /**
     * True only for SESSION, COOKIES, CHANGES and ACTION, the types whose values travel as
     * base64-serialized objects.
     */
    public boolean isComplex() {
        return _complex;
    }

    
    /**
     * String equivalent of this class.
     */
    public String toString() {
       return "AttributeType(typeName=" + _typeName + ", type=" + _type + ')'; 
    }

    /**
     * Looks up the serialized type name again so deserialized types are the shared constants and
     * identity comparisons hold; a name with no match becomes InvalidObjectException.
     */
    public Object readResolve() throws ObjectStreamException {
        try {
            return parseAttributeType(getTypeName());
        } catch (InvalidAttributeTypeException e) {
            throw new InvalidObjectException(String.valueOf(e));
        }
    }
    
}
