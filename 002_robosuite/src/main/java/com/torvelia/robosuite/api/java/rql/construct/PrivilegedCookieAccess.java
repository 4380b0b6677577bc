/*
 * Static helpers that let a cookie carry a null value: createCookie stores an empty string plus a
 * null flag, and getValue turns a flagged cookie back into null.
 */
package com.torvelia.robosuite.api.java.rql.construct;

public class PrivilegedCookieAccess {
    public static Cookie createCookie(final String name, final String value, final String domain, final String path,
            final boolean secure, final int maxAge, final String comment, final int version) {
        return new Cookie(name, value == null ? "" : value, domain, path, secure, maxAge, comment, version, value == null);
    }

    public static String getValue(final Cookie cookie) {
        return cookie.isValueNull() ? null : cookie.getValue();
    }

    private PrivilegedCookieAccess() {
    }
}
