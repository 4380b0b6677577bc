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
 * Provides a class encapsulation for binary data.
 * The data is immutable to ensure safety for multithreaded
 * access since it may be accessed by multiple threads simultaneously.
 * Provides methods for encoding / decoding from base 64 strings and
 * for viewing and gathering information about the data.
 * Caches the base 64 string weakly so that the encoding work
 * is reused while the string is still reachable.
 */
public final class Binary implements Cloneable, Serializable {
    
	// ---- Serialization Version ------------------------------------------------------
	private static final long serialVersionUID = 1922370315965421544L;
	
	
	// ---- Static ---------------------------------------------------------------------

    /**
     * Returns a Binary object containing a byte array that is
     * constructed from the specified base 64 encoded String of binary data.
     * @return A Binary object containing a byte array that is
     * constructed from the specified base 64 encoded String of binary data.
     * @param data A base 64 encoded String of binary data.
     */
	public static Binary valueOfBase64(String data) {
		return new Binary(data);
	}

	
	// ---- Fields ---------------------------------------------------------------------

    /**
     * The bytes contained by this object.
     */
	private byte []_bytes;
	
	/**
	 * The base 64 representation of the data, if cached.
	 */
	private transient WeakReference<String> _base64Cache;
	
	
	// ---- Constructors ---------------------------------------------------------------
    
    /**
     * Constructs the Binary object with a copy of the specified byte array.
     * @param data A valid byte array.
     */
	public Binary(byte []data) {
		_bytes = (byte[]) data.clone();
	}

    /**
     * Constructs the Binary object with a copy of a range
     * of the specified byte array.
     * @param data A valid byte array.
     * @param offset The starting position within the byte array to copy.
     * @param length The number of bytes to copy.
     * @throws IndexOutOfBoundsException if the offset or offset + length
     * indicates a position that is out of range for the byte array.
     */
	public Binary(byte []data, int offset, int length) {
		_bytes = new byte[length];
		System.arraycopy(data, offset, _bytes, 0, length);
	}

    /**
     * Constructs the Binary object with the specified InputStream.
     * Converts the data from the stream into this Binary object.
     * Creates an internal copy of the data into a byte[] array.
     * @param inputStream A valid inputStream.
     */
	public Binary(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        StreamUtil.copyStream(inputStream, outputStream);
        _bytes = outputStream.toByteArray();
	}

    /**
     * Constructs the Binary object from the specified base 64
     * encoded data.
     * @param base64Data A valid base 64 representation of the data.
     */
    public Binary(String base64Data) {
        _bytes = Base64Decoder.decode(base64Data);
    }

    /**
     * Constructs the Binary object with the specified byte array.
     * If the clone parameter is true, the byte array is copied;
     * otherwise the given array is used directly.
     * @param data A valid byte array.
     * @param clone Whether the given byte[] array should be cloned.
     * Copied data protects the object from external changes.
     */
	Binary(byte []data, boolean clone) {
		_bytes = clone ? (byte[]) data.clone() : data;
	}
	
	
	// ---- Methods --------------------------------------------------------------------
    
    /**
     * Returns the byte at the indicated index.
     * @param index The index of the element of the array to return.
     * @return The byte at the indicated index.
     * @throws IndexOutOfBoundsException if the index indicates a position
     * that is outside of the range of the byte array.
     */
	public byte get(int index) {
		return _bytes[index];
	}
	
	/**
	 * Returns the number of bytes contained by this object.
	 * This is the size of the byte array that is used by this Binary object.
	 * @return The length of the backing byte array.
	 */
	public int size() {
		return _bytes.length;
	}
	
    /**
     * Returns whether this Binary contains no bytes.
     * @return Whether the backing byte array has length zero.
     */
	public boolean isEmpty() {
		return _bytes.length == 0;
	}

	/**
	 * Returns a new copy of the byte[] array associated with this Binary object.
	 * @return A new copy of the byte[] array.
	 */
	public byte[] toByteArray() {
		return (byte[]) _bytes.clone();
	}

    /**
     * Creates a new InputStream from which this Binary object's data
     * can be read. The stream reads directly from the internal byte array.
     * @return An InputStream from which this Binary data can be read.
     */
    public ByteArrayInputStream getInputStream() {
        return new ByteArrayInputStream(_bytes);
    }
    

    // ---- Object methods -------------------------------------------------------------
	
	/**
	 * @see Object#equals(Object)
	 */
	public boolean equals(Object obj) {
		// Trivial cases.
		if (this == obj) return true;
		if (!(obj instanceof Binary)) return false;
		Binary other = (Binary) obj;
		if (_bytes == other._bytes) return true;
		if (_bytes.length != other._bytes.length) return false;
		if (hashCode() != other.hashCode()) return false;
		
		// Overall value comparison.
		return Arrays.equals(_bytes, other._bytes);
	}

	/**
	 * @see Object#hashCode()
	 */
	public int hashCode() {
		int last = _bytes.length - 1;
		int i = 0;
		int j = last;
		int hash = 37 * j;
		// Samples bytes from both ends with a step that grows with the index.
		for (; i < j; i = ((i + 1) * 17) >> 4, j = last - i) {
			hash = 17 * hash + _bytes[i];
			hash = 17 * hash + _bytes[j];
		}
		// Include the byte where both ends meet.
		if (i == j) {
			hash = 17 * hash + _bytes[i];
		}
		return hash;
	}

	/**
	 * Returns a String describing this Binary.
	 * Indicates the length and the hashCode.
	 * @see Object#toString()
	 * @return String description of this Binary.
	 */
	public String toString() {
        return "Binary(bytes.length=" + _bytes.length + ", bytes.hashCode=" + hashCode() + ')';
	}

	/**
	 * @see Object#clone()
	 */
	public Object clone() {
		try {
			Binary newObject = (Binary) super.clone();
			newObject._bytes = (byte[]) _bytes.clone();
			return newObject;
		} catch (CloneNotSupportedException shouldNeverHappen) {
			return null;
		}
	}

	
    // ---- Encoding methods -----------------------------------------------------------
    
    /**
     * Serializes the binary data into a base 64 encoded String
     * representation of the object.  This method will cache the serialized
     * form weakly and return it for future calls while it is still reachable.
     * @return The base 64 encoded String of the object.
     */
	public String toBase64String() {
		synchronized (this) {
			if (_base64Cache != null) {
				String base64 = (String) _base64Cache.get();
				if (base64 != null) {
					return base64;
				}
			}
			String base64 = Base64Encoder.encode(_bytes);
			_base64Cache = new WeakReference<String>(base64);
			return base64;
		}
	}


	// ---- IO methods -----------------------------------------------------------------
	
	/**
	 * Writes the contents of this object to the given output stream.
	 * @param outputStream The stream to which the bytes will be written
	 * @throws IOException Thrown if there's a problem writing to the stream.
	 */
	public void writeTo(OutputStream outputStream) throws IOException {
		outputStream.write(_bytes);
	}
	
	
	// ---- Package-private methods ----------------------------------------------------

    /**
     * Returns the inner representation byte array for
     * this Binary object.
     * This method will return a reference to this Binary object's
     * internal byte array and the caller should not modify the array.
     * @return The inner representation byte array for
     * this Binary object.
     */
    byte []getByteArray() {
        return _bytes;
    }
}
