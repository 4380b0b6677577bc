package com.torvelia.robosuite.api.java.util;

/**
 * Utility methods for implementing <code>equals</code>.
 */
public final class EqualsUtil {

	/**
	 * Compares two objects for equality. A <code>null</code> object is only equal to another
	 * <code>null</code> object; otherwise the objects are compared with <code>equals</code>.
	 */
	public static boolean equal(Object object1, Object object2) {
		return object1 == null ? object2 == null : object1.equals(object2);
	}

	/**
	 * Compares two strings for equality, treating <code>null</code> and the empty string as the
	 * same value.
	 */
	public static boolean emptyEqualsNull(String string1, String string2) {
		return equal(string1 == null ? "" : string1, string2 == null ? "" : string2);
	}

	// non-instantiable
	private EqualsUtil() {
		// no-op
	}
}
