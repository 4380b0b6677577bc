package com.torvelia.robosuite.api.java.rql.construct;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Immutable list of cookies.
 */
public final class Cookies extends AbstractList<Cookie> implements Serializable {
	
    // ---- Serialization Version ------------------------------------------------------

    private static final long serialVersionUID = 3831863078428016625L;


	// ---- Static ---------------------------------------------------------------------
	
	/**
	 * Compares the original cookies with the current cookies to update them.
	 * @param original The original cookies to be updated.
	 * @param originalTimestamp A timestamp to represent when the cookie values were originally set.
	 * @return The updated cookies. The updated cookies will only be a different instance
	 * if the value changed in some way. Otherwise, the original cookies will be the result.
	 * @throws NullPointerException if the original cookies were <code>null</code>.
	 */
	public static Cookies update(Cookies original, long originalTimestamp) {
		return update(original, originalTimestamp, System.currentTimeMillis());
	}

	/**
	 * Compares the original cookies with the current cookies to update them.
	 * @param original The original cookies to be updated.
	 * @param originalTimestamp A timestamp to represent when the cookie values were originally set.
	 * @param currentTimestamp A timestamp that represents the current time against
	 * which to update the cookies based on their max age in comparison with the original.
	 * @return The updated cookies. The updated cookies will only be a different instance
	 * if the value changed in some way. Otherwise, the original cookies will be the result.
	 * @throws NullPointerException if the original cookies were <code>null</code>.
	 */
	public static Cookies update(Cookies original, long originalTimestamp, long currentTimestamp) {
        if (original.isEmpty()) {
			// If there are no cookies, then they cannot update.
			return original;
		}
        
		List<Cookie> cookies = new ArrayList<Cookie>();
		for (Iterator<Cookie> i = original.iterator(); i.hasNext();) {
			// Update each cookie and keep it if it has not expired.
			Cookie cookie = Cookie.update(i.next(), originalTimestamp, currentTimestamp);
			if (cookie.getMaxAge() != 0) {
				// Only add a cookie if it is still alive.
				cookies.add(cookie);
			}
		}
		// Do a comparison with the original Cookies object and return it
		// if nothing has changed. Otherwise, return a newly constructed cookies.
		return cookies.equals(new ArrayList<Cookie>(original)) ? original : new Cookies(cookies);
    }

	/**
	 * Verifies the collection of Cookie objects to ensure that
	 * none of them is null.
	 * @param cookies The List of cookie values.
	 * @throws ClassCastException if one of the elements in the List
	 * is not a cookie.
	 * @throws NullPointerException if one of the elements in the List
	 * is null.
	 */
    private static void verifyCookies(List cookies) {
        for (Iterator i = cookies.iterator(); i.hasNext();) {
			Cookie cookie = (Cookie) i.next();
            if (cookie == null) {
                throw new NullPointerException();
            }
        }
    }


    // ---- Constructors ---------------------------------------------------------------
    
    /**
     * Constructs the list of cookies.
     * @param cookies List of cookies.
     */
    public Cookies(List<Cookie> cookies) {
        verifyCookies(cookies);
		_cookies =
				(Cookie[]) cookies.toArray(new Cookie[cookies.size()]);
    }
    
    
    // ---- Fields ---------------------------------------------------------------------

    /**
     * Array of the cookies.
     */
    private final Cookie[] _cookies;
    
    // ---- Methods ---------------------------------------------------------------------
    
    /**
     * Returns the element at the specified position in this list.
     * @param index index of the element to return.
     * @return  the element at the specified position in this list.
     * @throws IndexOutOfBoundsException if the index is out of range.
     */
    public Cookie get(int index) {
        return _cookies[index];
    }

    /**
     * Returns the number of elements in this list.
     *
     * @return  the number of elements in this list.
     */
    public int size() {
        return _cookies.length;
    }
    
    
    // ---- Object methods -------------------------------------------------------------
    
    /**
     * {@inheritDoc}
     * Returns true if and only if, other is also a set of Cookies
     * and all of the Cookie objects in the other set are the same
     * as this set of cookies in the same order.
     */
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof Cookies)) return false;
		Cookies other = (Cookies) obj;
		
		return Arrays.equals(_cookies, other._cookies);
	}

	/**
	 * @see AbstractList#hashCode()
	 */
	public int hashCode() {
		return super.hashCode();
	}
	
    /**
     * Returns a String object representing these cookies.
     * @return String representation of these cookies.
     */
    public String toString() {
		StringBuffer buf = new StringBuffer("Cookies");
        if (_cookies.length > 0) {
			buf.append('(').append(_cookies[0]);
        	for (int i = 1; i < _cookies.length; ++i) {
				buf.append(", ").append(_cookies[i]);
			}
			buf.append(')');
		}
		return buf.toString();
    }
}
