package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

import java.io.Serializable;

/**
 * An HTTP cookie. This class describes two types of cookies, Netscape
 * and RFC-compliant.
 *
 **/
public final class Cookie implements Serializable {
    /**
     * Changing this value stops previously serialized cookies from being read back.
     */
    private static final long serialVersionUID = -7932833383276530319L;

    /** Get an updated Cookie's maxAge that represents how much the maxAge has
     * expired given the <b>original</b> received time stamp.
     * The current time is taken from
     * <code>System.currentTimeMillis()</code>.
     * @param original the cookie to update.
     * @param originalTimestamp the time stamp.
     * @return an equal <code>Cookie</code> except that the maxAge has been
     * updated according to <code>originalTimestamp</code>.
     */
    public static Cookie update(Cookie original, long originalTimestamp) {
        // Both timestamps must be in milliseconds on the System.currentTimeMillis clock.
        return update(original, originalTimestamp, System.currentTimeMillis());
    }

    /** Get an updated Cookie's maxAge that represents how much the maxAge has
     * expired given the <b>original</b> (and <b>local</b>) received time
     * stamp <code>originalTimestamp</code>, and the
     * <b>current</b> (and <b>local</b>) client time stamp.
     * @param original the cookie to update.
     * @param originalTimestamp the time stamp, assumed to be in local time.
     * @param currentTimestamp the current time stamp, assumed to be in local time.
     * @return an equal <code>Cookie</code> except that the maxAge has been
     * updated according to <code>originalTimestamp</code>.
     */
    public static Cookie update(
        Cookie original,
        long originalTimestamp,
        long currentTimestamp)
    {
        // Cookies with maxAge 0 or negative, such as -1 for session cookies, are never aged, and
        // the same instance is returned.
        if (original.getMaxAge() <= 0) {
            return original;
        }
        // If the clock went backwards, interval is negative, intervalSeconds drops below 1, and
        // the original is returned unchanged.
        long interval = currentTimestamp - originalTimestamp;
        // get intervalSeconds rounded down
        int intervalSeconds = (int) (interval / 1000);
        // set maxAge to max(0, originalMaxAge - intervalSeconds)
        int maxAge = Math.max(0, original.getMaxAge() - intervalSeconds);
        // Example: maxAge 300 with 125000 ms elapsed gives intervalSeconds 125 and a new maxAge of
        // 175. With 400000 ms elapsed the result is clamped to 0. Under one second the same
        // instance is returned, which lets Cookies.update detect that nothing changed.
        return
            intervalSeconds < 1
            ? original
            : new Cookie(
                original.getName(),
                original.getValue(),
                original.getDomain(),
                original.getPath(),
                original.isSecure(),
                maxAge,
                original.getComment(),
                original.getVersion(),
                original.isValueNull());
    }

    private final String _name;
    private final String _value;
    private final String _comment;
    private final String _domain;
    private final int _maxAge;
    private final String _path;
    private final boolean _secure;
    private final int _version;
    private final boolean _valueNull;

    /**
     * Construct a <code>Cookie</code> with the specified <var>name</var>,
     * <var>value</var>, <var>domain</var>, <var>path</var>, <var>secure</var>,
     * <var>maxAge</var>, <var>comment</var>, and <var>version</var>.
     * @param name the cookie name; must not be null
     * @param value the cookie value; must not be null
     * @param domain the cookie domain
     * @param path the cookie path
     * @param secure whether the cookie is secure
     * @param maxAge the maximum age of the cookie, in seconds; a value of 0
     * means discard the cookie immediately; a value of -1 means to discard the
     * cookie at the end of the session.
     * @param comment the comment
     * @param version <code>0</code> for a Netscape cookie,
     * <code>1</code> for an RFC-compliant cookie
     * @throws NullPointerException if name or value is null
     **/
    public Cookie(
        String name,
        String value,
        String domain,
        String path,
        boolean secure,
        int maxAge,
        String comment,
        int version)
    {
        // Public constructors always pass valueNull false, so only code in this package can create
        // a cookie flagged as having a null value.
        this(name, value, domain, path, secure, maxAge, comment, version, false);
    }

    /**
     * Construct a <code>Cookie</code> with the specified <var>name</var> and
     * <var>value</var>, with default values for domain, path, secureness, maxAge,
     * comment, and version
     * @param name the cookie name
     * @param value the cookie value
     * @throws NullPointerException if name or value is null
     */
    public Cookie(String name, String value) {
        // Defaults: null domain, path and comment, not secure, maxAge -1 (end of session), version
        // 0 (Netscape).
        this(name, value, null, null, false, -1, null, 0);
    }

    /**
     * This constructor is package-private so the valueNull flag stays internal. update passes the
     * flag through unchanged.
     */
    Cookie(
        String name,
        String value,
        String domain,
        String path,
        boolean secure,
        int maxAge,
        String comment,
        int version,
        boolean valueNull)
    {
        // Only name and value are checked; domain, path and comment may be null. The check runs
        // before any field is assigned.
        if ((name == null) || (value == null)) {
            throw new NullPointerException();
        }
        _name = name;
        _value = value;
        _domain = domain;
        _path = path;
        _secure = secure;
        _maxAge = maxAge;
        _comment = comment;
        _version = version;
        _valueNull = valueNull;
    }

    /**
     * Get the comment of this HTTP cookie.
     * @return a String, possibly <code>null</code>.
     **/
    public String getComment() {
        return _comment;
    }

    /**
     * Get the domain of this HTTP cookie.
     * @return a String, possibly <code>null</code>.
     **/
    public String getDomain() {
        return _domain;
    }

    /**
     * Get the maximum age of this HTTP cookie.
     *
     **/
    public int getMaxAge() {
        return _maxAge;
    }

    /**
     * Get the name of this HTTP cookie.
     *
     **/
    public String getName() {
        return _name;
    }

    /**
     * Get the path of this HTTP cookie.
     * @return a String, possibly <code>null</code>.
     **/
    public String getPath() {
        return _path;
    }

    /**
     * Get whether this HTTP cookie is secure.
     *
     **/
    public boolean isSecure() {
        return _secure;
    }

    /**
     * Get the value of this HTTP cookie.
     *
     **/
    public String getValue() {
        return _value;
    }

    /**
     * Get the version of this HTTP cookie.
     *
     **/
    public int getVersion() {
        return _version;
    }

    boolean isValueNull() {
        return _valueNull;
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
        if (!(obj instanceof Cookie)) {
            return false;
        }
        Cookie other = (Cookie) obj;
        // valueNull is compared, so a cookie flagged as null-valued never equals an otherwise
        // identical unflagged one.
        return
            EqualsUtil.equal(this.getComment(), other.getComment())
            && EqualsUtil.equal(this.getDomain(), other.getDomain())
            && (this.getMaxAge() == other.getMaxAge())
            && EqualsUtil.equal(this.getName(), other.getName())
            && EqualsUtil.equal(this.getPath(), other.getPath())
            && EqualsUtil.equal(this.getValue(), other.getValue())
            && (this.getVersion() == other.getVersion())
            && (this.isSecure() == other.isSecure())
            && (this.isValueNull() == other.isValueNull());
    }

    /**
     * Get a hash code.
     * @return the hash code
     **/
    public int hashCode() {
        // The field hashes are XORed, so two cookies that differ only by swapping name and value
        // get the same hash.
        return
            (HashCodeUtil.hashCode(this.getComment())
            ^ HashCodeUtil.hashCode(this.getDomain())
            ^ HashCodeUtil.hashCode(this.getMaxAge())
            ^ HashCodeUtil.hashCode(this.getName())
            ^ HashCodeUtil.hashCode(this.getPath())
            ^ HashCodeUtil.hashCode(this.getValue())
            ^ HashCodeUtil.hashCode(this.getVersion())
            ^ HashCodeUtil.hashCode(this.isValueNull()));
    }

    /**
     * Get a String representation.
     *
     **/
    public String toString() {
        // valueNull is not shown, so two unequal cookies can print identically.
        return
            "Cookie(name="
            + this.getName()
            + ", value="
            + this.getValue()
            + ", domain="
            + this.getDomain()
            + ", path="
            + this.getPath()
            + ", secure="
            + this.isSecure()
            + ", maxAge="
            + this.getMaxAge()
            + ", comment="
            + this.getComment()
            + ", version="
            + this.getVersion()
            + ')';
    }

}
