package com.torvelia.robosuite.api.java.util;

import java.util.Map;

/**
 * Utility methods for computing hash codes.
 */
public final class HashCodeUtil {

	/**
	 * An initial value for a <code>hashCode</code>, to begin
	 * testing from an odd number.
	 */
	public static final int HASH_SEED = 17;
	
	/**
	 * As each field is added to a partial <code>hashCode</code>,
	 * the last <code>hashCode</code> is multiplied by a given prime
	 * number to yield a new <code>hashCode</code>.
	 */
	public static final int HASH_PRIME = 37;
		
	/**
	 * @see java.lang.Object#hashCode()
	 */
	public static int hashCode(Object x) {
		return x != null ? x.hashCode() : 0;
	}

	/**
	 * @see java.lang.Boolean#hashCode()
	 */
	public static int hashCode(boolean x) {
		return x ? 1 : 0;
	}

	/**
	 * @see java.lang.Byte#hashCode()
	 */
	public static int hashCode(byte x) {
		return (int) x;
	}

	/**
	 * @see java.lang.Character#hashCode()
	 */
	public static int hashCode(char x) {
		return (int) x;
	}
	
	/**
	 * @see java.lang.Integer#hashCode()
	 */
	public static int hashCode(int x) {
		return x;
	}

	/**
	 * @see java.lang.Long#hashCode()
	 */
	public static int hashCode(long x) {
		// 0xFFFFFFFF is the int -1, which widens to an all-ones long, so the mask keeps every bit.
		// The int cast then keeps the low 32 bits, the same result as Long.hashCode.
		return (int) (x >>> 32 ^ (x & 0xFFFFFFFF));
	}

	/**
	 * @see java.lang.Float#hashCode()
	 */
	public static int hashCode(float x) {
		// -0.0f == 0.0f, so both zeros hash to 0. NaN is not equal to zero and goes through
		// floatToIntBits.
		return hashCode ( x == 0.0f ? 0 : Float.floatToIntBits ( x ) );
	}
	
	/**
	 * @see java.lang.Double#hashCode()
	 */
	public static int hashCode(double x) {
		// Both zeros hash to 0, and other values fold through hashCode(long).
		return hashCode ( x == 0.0 ? 0 : Double.doubleToLongBits ( x ) );
	}
	
	/**
	 * Given a byte array, computes a hash value for that array.
	 * 
	 * @param x The byte array.
	 * 
	 * @return A computed hashcode.
	 */
	public static int hashCode(byte[] x) {
	    // null and empty arrays both hash to 0.
	    if (x == null || x.length == 0) return 0;
	    
	    int last = x.length - 1;
	    int i = 0;
	    int j = last;
	    int hash = HASH_SEED * j;
	    while (i < j) {
	    	hash = HASH_PRIME * hash + x[i];
	    	hash = HASH_PRIME * hash + x[j];
	    	int k = i;
	    	// The front index advances as ((i + 1) * 17) >> 4, giving 0, 1, ..., 15, then 17. j
	    	// mirrors i from the end.
	    	i = (k + 1) * HASH_SEED;
	    	i = i >> 4;
	    	j = last - i;
	    }
	    // When the two indices meet, the shared byte is mixed in once.
	    if (i == j) {
	    	hash = HASH_PRIME * hash + x[i];
	    }
	    
	    return hash;
	}
	
	/**
	 * Computes a <code>hashCode</code> for a {@link Map} which is guaranteed
	 * to be independent of the order of the keys in the {@link Map}.
	 * 
	 * @param map The {@link Map} whose <code>hashCode</code> is to be computed.
	 * 
	 * @return A <code>hashCode</code> that is independent of the order of the key
	 * in the {@link Map}.
	 */
	public static int hashCode(Map<String, String> map) {
		// XOR makes the result independent of iteration order. A null key or value throws
		// NullPointerException.
		int hash = 0;
		if (map != null) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				hash = hash ^ entry.getKey().hashCode();
				hash = hash ^ entry.getValue().hashCode();
			}
		}
		return hash;
	}
	
	/**
	 * Default constructor just to prevent anyone else from instantiating this utility class.
	 */
	private HashCodeUtil() {
		// no-op
	}
}
