/*
 * Turns an object into a byte array with standard Java serialization and back, optionally as
 * Base64 text. Reading goes through the RQL_CLASSES filter, so a stream naming any class outside
 * its patterns is rejected before that class is created. ObjectStreamException passes through to
 * the caller, while any other IOException becomes an IllegalStateException.
 */
package com.torvelia.robosuite.api.java.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;

public final class SerializationUtil
{
    /**
     * The classes that RQL messages carry: the library's own and the java.lang, java.util and
     * java.math values they hold. A stream read from a peer may create no other class.
     */
    public static final ObjectInputFilter RQL_CLASSES =
            ObjectInputFilter.Config.createFilter("com.torvelia.**;java.lang.*;java.util.*;java.math.*;!*");

    public static byte[] serialize(Object objectToSerialize)
            throws ObjectStreamException
    {
        try {
            ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
            ObjectOutputStream   objectOut     = new ObjectOutputStream(byteArrayOut);

            // Writes the whole object graph into the in-memory buffer; a member that is not
            // serializable surfaces as NotSerializableException, an ObjectStreamException that is
            // rethrown below.
            objectOut.writeObject(objectToSerialize);
            return byteArrayOut.toByteArray();
        }
        catch (ObjectStreamException ose) {
            throw ose;
        }
        catch (IOException ioe) {
            throw new IllegalStateException("I/O error when serializing to byte array.");
        }
    }

    public static Object deserialize(byte[] bytes)
            throws ObjectStreamException, ClassNotFoundException
    {
        try {
            ObjectInputStream objectIn = new ObjectInputStream(new ByteArrayInputStream(bytes));
            // The filter must be set before readObject because it checks each class as the stream
            // resolves it; a rejection throws InvalidClassException, which the
            // ObjectStreamException clause rethrows.
            objectIn.setObjectInputFilter(RQL_CLASSES);
            return objectIn.readObject();
        }
        catch (ObjectStreamException ose) {
            throw ose;
        }
        catch (IOException ioe) {
            throw new IllegalStateException("I/O error when de-serializing from byte array.");
        }
    }

    public static String serializeToBase64(Object objectToSerialize)
            throws ObjectStreamException
    {
        // Same as serialize, with the resulting bytes then passed to Base64Encoder.encode.
        return Base64Encoder.encode(serialize(objectToSerialize));
    }

    public static Object deserializeFromBase64(String base64Text)
            throws ObjectStreamException, ClassNotFoundException
    {
        return deserialize(Base64Decoder.decode(base64Text));
    }

    //////////////
    // Internal //
    //////////////

    private SerializationUtil() {
        // utility class
    }
}
