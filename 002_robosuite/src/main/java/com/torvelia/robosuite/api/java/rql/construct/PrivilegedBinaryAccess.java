/*
 * Static-only helper that builds a Binary from a byte array with the false flag and reads the
 * array back out.
 */
package com.torvelia.robosuite.api.java.rql.construct;

public class PrivilegedBinaryAccess {

    public static Binary wrapBytes(final byte[] bytes) {
        return new Binary(bytes, false);
    }

    public static byte[] unwrapBytes(final Binary binary) {
        return binary.getByteArray();
    }

    private PrivilegedBinaryAccess() {
    }
}
