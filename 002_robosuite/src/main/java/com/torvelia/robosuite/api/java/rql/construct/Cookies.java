package com.torvelia.robosuite.api.java.rql.construct;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * An immutable list of <code>Cookie</code>s.
 *
 **/
public final class Cookies extends AbstractList implements Serializable {
    /**
     * Changing this value stops previously serialized lists from being read back.
     */
    private static final long serialVersionUID = 3831863078428016625L;

    /**
     * Update the <code>Cookies</code> to cope with the passage of time since
     * they were received.
     * @param original the <code>Cookies</code> to update.
     * @param originalTimestamp the time when the <code>Cookies</code>
     * were received, in milliseconds as returned by 
     * <code>System.currentTimeMillis()</code>.
     * @return the updated cookies.
     */
    public static Cookies update(Cookies original, long originalTimestamp) {
        return update(original, originalTimestamp, System.currentTimeMillis());
    }

    /**
     * Update the <code>Cookies</code> to cope with the passage of time since
     * <code>originalTimestamp</code> (received time) and
     * <code>currentTimestamp</code> (our local time).
     * @param original the <code>Cookies</code> to update.
     * @param originalTimestamp the time when the <code>Cookies</code>
     * were received, in milliseconds as returned by 
     * <code>System.currentTimeMillis()</code>.
     * @param currentTimestamp our local time, in milliseconds as returned by
     * <code>System.currentTimeMillis()</code>.
     * @return the updated cookies.
     */
    public static Cookies update(Cookies original, long originalTimestamp, long currentTimestamp) {
        // An empty list is returned as the same instance, with no copying.
        if (original.isEmpty()) {
            return original;
        }
        // Input order is kept. Cookies aged to maxAge 0 are dropped, while session cookies with -1
        // stay.
        List cookies = new ArrayList();
        for (Iterator i = original.iterator(); i.hasNext(); ) {
            Cookie cookie = Cookie.update((Cookie) i.next(), originalTimestamp, currentTimestamp);
            // remove the cookie if it is (locally) expired - we should get
            // rid of zero maxAge cookies here!
            if (cookie.getMaxAge() != 0) {
                cookies.add(cookie);
            }
        }
        // If no cookie was aged or dropped, the original instance is returned, so callers can
        // detect "unchanged" by identity.
        return
            cookies.equals(new ArrayList(original))
            ? original : new Cookies(cookies);
    }

    /**
     * This fails on the first null element. A null list fails earlier, when the iterator is
     * requested.
     */
    private static void verifyCookies(List cookies) {
        for (Iterator i = cookies.iterator(); i.hasNext(); ) {
            Cookie cookie = (Cookie) i.next();
            if (cookie == null) {
                throw new NullPointerException();
            }
        }
    }

    private final Cookie[] _cookies;

    /**
     * Construct a <code>Cookies</code>.
     * @param cookies the list of cookies; must not be null or contain
     * null elements.
     **/
    public Cookies(List cookies) {
        verifyCookies(cookies);
        // The Collection toArray contract gives a fresh array, so later changes to the caller's
        // list do not affect this one. A non-Cookie element fails with ClassCastException in
        // verifyCookies before this line is reached. AbstractList's add and set throw, which keeps
        // the list immutable.
        _cookies = (Cookie[]) cookies.toArray(new Cookie[cookies.size()]);
    }

    /**
     * Get the cookie at a given index.
     *
     **/
    public Object get(int index) {
        // An index outside 0 to size()-1 throws ArrayIndexOutOfBoundsException.
        return _cookies[index];
    }

    /**
     * Get the number of cookies.
     *
     **/
    public int size() {
        return _cookies.length;
    }

    /**
     * Compare two things for equality.
     * @return <code>true</code> if this is that;
     *         <code>false</code> otherwise.
     **/
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Cookies)) {
            return false;
        }
        Cookies other = (Cookies) obj;
        // Only another Cookies can be equal, not a plain List holding the same cookies.
        return Arrays.equals(_cookies, other._cookies);
    }

    /**
     * Get a hash code.
     * @return the hash code
     **/
    public int hashCode() {
        // AbstractList hashes the elements in order, which stays consistent with the element-wise
        // Arrays.equals.
        return super.hashCode();
    }

    /**
     * Get a String representation.
     *
     **/
    public String toString() {
        StringBuffer buf = new StringBuffer("Cookies(");
        if (_cookies.length > 0) {
            buf.append(_cookies[0]);
            for (int i = 1; i < _cookies.length; i++) {
                buf.append(", ").append(_cookies[i]);
            }
        }
        buf.append(')');
        return buf.toString();
    }

}
