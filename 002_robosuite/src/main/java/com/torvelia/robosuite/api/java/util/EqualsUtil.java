package com.torvelia.robosuite.api.java.util;

/**
 * Utility methods for implementing <code>equals</code>.
 */
public final class EqualsUtil {

	/**
	 * Compares two objects for equality, as {@link ObjectUtil#equal(Object, Object)} does.
	 */
	public static boolean equal(Object object1, Object object2) {
		return ObjectUtil.equal(object1, object2);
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
