package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.Base64Decoder;
import com.torvelia.robosuite.api.java.util.Base64Encoder;
import com.torvelia.robosuite.api.java.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 *  Represents raw bytes to be used internally in Assignments as the value of an Attribute.
 *  Its content is immutable.
 */
public final class Binary implements Cloneable, Serializable {

    /**
     * Creates a binary object from the Base64 encoded String.
     * @return the binary object represented by the Base64 encoded String.
     */
    public static Binary valueOfBase64(final String base64) {
        return new Binary(base64);
    }
    private static final long serialVersionUID = 1922370315965421544L;

    private byte[] _bytes;
    
    /**
     * Cache of the base64 representation of this binary object.
     */
    private transient WeakReference _base64Cache;
    
    /**
     *  Creates an object from a copy of the specified bytes.
     * @param inBytes the bytes that the binary object will represent.
     */
    public Binary(final byte[] inBytes) {
        final byte[] bytes = (byte[]) inBytes.clone();
        _bytes = bytes;
    }


    /**
     *  Create an object from a copy of the specified bytes.
     */
    public Binary(final byte[] inBytes, final int inStartIndex, final int inLength) {
        _bytes = new byte[inLength];

        System.arraycopy(inBytes, inStartIndex, _bytes, 0, inLength);
    }
    
    
    /**
     *  Creates an object from the content of the specified input stream.
     * @param inInputStream the stream to use as the source of bytes to create the binary object.
     * @throws IOException if an unrecoverable I/O error occurs.
     */
    public Binary(final InputStream inInputStream) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtil.copyStream(inInputStream, out);
        _bytes = out.toByteArray();
    }


    /**
     * Create from a base64 value
     */
    public Binary(final String base64) {
        _bytes = Base64Decoder.decode(base64);
    }
    

    /**
     * A less expensive way of getting a binary object
     * @param aByteArray the byte array to wrap
     * @param aCopy if true it will do a defensive copy
     */
    Binary(final byte[] aByteArray, final boolean aCopy) {
        _bytes = aCopy ? (byte[]) aByteArray.clone() : aByteArray;
    }

    
    /**
     *  Returns the byte at the specified position in the chunk of bytes the object represents.
     * @param index the position of the desired byte.
     * @return the byte at the specified position.
     */
    public byte get(final int index) {
        return _bytes[index];
    }


    /**
     *  Return the size of the chunk of bytes this object represents.
     */
    public int size() {
        return _bytes.length;
    }


    /**
     *  Gets true if this chunk of bytes is empty.
     */
    public boolean isEmpty() {
        return _bytes.length == 0;
    }


    /**
     *  Gets a copy of the chunk of bytes represented by this object as a byte array.
     */
    public byte[] toByteArray() {
        return (byte[]) _bytes.clone();
    }


    /**
     *  Gets an input stream of the chunk of bytes contained by this object.
     */
    public ByteArrayInputStream getInputStream() {
        return new ByteArrayInputStream(_bytes);
    }


    /**
     *  Returns a value of true if the specified object is the same as this object or if it is
     *  a binary object with the exact same byte content.
     */
    public boolean equals(final Object aObject) {
        if (this == aObject) {
            return true;
        }
        if (!(aObject instanceof Binary)) {
            return false;
        }

        final Binary bia = (Binary) aObject;

        if (_bytes == bia._bytes) {
            return true;
        }
        if (_bytes.length != bia._bytes.length) {
            return false;
        }
        if (hashCode() != bia.hashCode()) {
            return false;
        }
        return Arrays.equals(_bytes, bia._bytes);
    }




    /**
     *  Hashcode computed from a sample of the bytes, taken in pairs from both ends
     *  with a growing step towards the middle.
     */
    public int hashCode() {
        int last = _bytes.length - 1;
        int i = 0;
        int j = last;
        int hash = 37 * j;
        for (; i < j; i = 17 * (i + 1) >> 4, j = last - i) {
            hash = 17 * hash + _bytes[i];
            hash = 17 * hash + _bytes[j];
        }
        if (i == j) {
            hash = 17 * hash + _bytes[i];
        }
        return hash;
    }


    /**
     *  Returns a string representation of the type, byte content length and byte content
     *  hashcode.
     */
    public String toString() {
        return "Binary(bytes.length=" + _bytes.length + ", bytes.hashCode=" + hashCode() + ')';
    }


    /**
     *  Overridden to provide a deep clone of the object.
     */
    public Object clone() {
        try {
            final Binary newObject = (Binary) super.clone();
            newObject._bytes = (byte[]) _bytes.clone();
            return newObject;
        } catch (final CloneNotSupportedException e) {
            return null;    //Never happens because this class is Cloneable.
        }
    }
    
    /**
     * Gets, preferably from cache, the base64 encoding of the binary object
     * @return the base64 representation of this binary object.
     */
    public String toBase64String() {
        synchronized (this) {
            if (_base64Cache!=null) {
                final String base64 = (String) _base64Cache.get();
                if (base64!=null) {
                    return base64;
                }
            }
            final String base64 = Base64Encoder.encode(_bytes);
            _base64Cache = new WeakReference(base64);
            return base64;
        }
    }


    /**
     * Writes a byte stream to the given output stream
     * @param aOutputStream the output stream to writes the bytes to
     * @throws IOException if an error occurs while writting to the given stream
     */
    public void writeTo(final OutputStream aOutputStream) throws IOException {
        aOutputStream.write(_bytes);
    }
    
    /**
     * This method is for internal use only. Do NOT modify
     * the byte array in any way.
     */
    byte[] getByteArray() {
        return _bytes;
    }
}
