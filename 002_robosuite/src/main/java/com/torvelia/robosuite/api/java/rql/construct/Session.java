/*
 * Immutable web session made of optional binary data and authentications, document and referrer
 * URLs, a cookie list and a timestamp kept as epoch milliseconds. The constructors reject a null
 * list, null cookies or a null timestamp, copy the list and wrap the copy so it cannot be changed.
 * The static update methods age every cookie through Cookie.update and drop any whose max age
 * reaches zero. They return the very same Session when nothing changed, so callers can test
 * identity. equals and hashCode cover all six fields.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Web session state. The cookie list of an instance cannot be modified.
 */
public final class Session implements Serializable {

    private static final long serialVersionUID = 7890409541533777053L;

    /**
     * Update a Session object's cookies, taking the current system time as the current date.
     */
    public static Session update(Session original, long originalTimestamp) {
        // This reads the system clock once and delegates the work to the three-argument overload.
        return update(original, originalTimestamp, System.currentTimeMillis());
    }

    /**
     * Update a Session object's cookies based on a known original and current date,
     * dropping cookies whose max age has become zero.
     */
    public static Session update(Session original, long originalTimestamp, long currentTimestamp) {
        // An empty cookie list cannot change, so the same instance comes back with no allocation.
        // A null original throws NullPointerException here.
        if (original.getCookies().isEmpty()) {
            return original;
        }

        // Remove dead cookies
        final List cookies = new ArrayList();
        for (final Iterator i = original.getCookies().iterator(); i.hasNext();) {
            // Each cookie is replaced by the copy Cookie.update returns for the two timestamps,
            // and any element that is not a Cookie fails the cast.
            final Cookie cookie = Cookie.update((Cookie) i.next(), originalTimestamp, currentTimestamp);
            // Only cookies whose updated max age is exactly zero are dropped. For example, if
            // three cookies come in and one reaches zero, the new list holds two.
            if (cookie.getMaxAge() != 0) {
                cookies.add(cookie);
            }
        }
        // List.equals compares element by element in order, so an unchanged result reuses the
        // original. A changed one builds a new Session that keeps the original timestamp rather
        // than currentTimestamp.
        return (cookies.equals(original.getCookies()) ? original : new Session(original.getData(), original.getDocumentURL(), original.getReferrerURL(), cookies, original.getAuthentications(), original.getTimestamp()));
    }

    /**
     * This runs before the copy, so a null cookie throws NullPointerException and the Session is
     * never built.
     */
    private static void verifyCookies(List cookies) {
        for (final Iterator i = cookies.iterator(); i.hasNext();) {
            final Cookie cookie = (Cookie) i.next();
            if (cookie == null) {
                throw new NullPointerException();
            }
        }
    }

    private final Binary _data;
    private final String _documentURL;
    private final String _referrerURL;
    private final List _cookies;
    private final long _timestamp;
    private final Binary _authentications;

    public Session(Binary data, String documentURL, String referrerURL, List cookies, Binary authentications, Date timestamp) {
        if ((cookies == null) || (timestamp == null)) {
            throw new NullPointerException();
        }
        verifyCookies(cookies);
        _data = data;
        _documentURL = documentURL;
        _referrerURL = referrerURL;
        // Copying first means later changes to the caller's list never reach this session, and any
        // attempt to change the list from getCookies throws UnsupportedOperationException.
        _cookies = Collections.unmodifiableList(new ArrayList(cookies));
        _authentications = authentications;
        // Storing the milliseconds rather than the Date means a later change to the caller's Date
        // cannot alter this session.
        _timestamp = timestamp.getTime();
    }

    public Session(String documentURL, String referrerURL, List cookies, Binary authentications, Date timestamp) {
        this(null, documentURL, referrerURL, cookies, authentications, timestamp);
    }

    public Session(List cookies) {
        // This builds a session with no data, URLs or authentications, stamped with the current
        // time.
        this(null, null, cookies, null, new Date());
    }

    public Binary getAuthentications() {
        return _authentications;
    }

    public List getCookies() {
        return _cookies;
    }

    public Binary getData() {
        return _data;
    }

    public String getDocumentURL() {
        return _documentURL;
    }

    public String getReferrerURL() {
        return _referrerURL;
    }

    public Date getTimestamp() {
        // A fresh Date is built on each call, so callers cannot change the stored time through the
        // result.
        return new Date(_timestamp);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Session)) {
            return false;
        }
        final Session other = (Session) obj;
        // The timestamps compare as Date values, which is equality of their milliseconds.
        return (EqualsUtil.equal(getAuthentications(), other.getAuthentications()) && EqualsUtil.equal(getCookies(), other.getCookies()) && EqualsUtil.equal(getData(), other.getData()) && EqualsUtil.equal(getDocumentURL(), other.getDocumentURL()) && EqualsUtil.equal(getReferrerURL(), other.getReferrerURL()) && EqualsUtil.equal(getTimestamp(), other.getTimestamp()));
    }

    @Override
    public int hashCode() {
        return (HashCodeUtil.hashCode(getAuthentications()) ^ HashCodeUtil.hashCode(getCookies()) ^ HashCodeUtil.hashCode(getData()) ^ HashCodeUtil.hashCode(getDocumentURL()) ^ HashCodeUtil.hashCode(getReferrerURL()) ^ HashCodeUtil.hashCode(getTimestamp()));
    }

    @Override
    public String toString() {
        return ("Session(" + "documentURL=" + getDocumentURL() + ", " + "referrerURL=" + getReferrerURL() + ", " + "cookies=" + getCookies() + ", " + "timestamp=" + getTimestamp() + ", " + "authentications=" + getAuthentications() + ", " + "document=" + getData() + ')');
    }

}
