package com.torvelia.robosuite.api.java.rql.construct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents an individual authentication session
 *
 */
public final class Session implements java.io.Serializable {

  private static final long serialVersionUID = 7890409541533777053L;

  /**
   * Serialized (binary) document representing the webpage
   */
  private final Binary _data;

  /**
   * URL for the (latest) document in authentication session
   */
  private final String _documentURL;

  /**
   * URL for the previous document in authentication session
   */
  private final String _referrerURL;

  /**
   * Collection of cookies supplied from the server
   */
  private final List<Cookie> _cookies;

  /**
   * Timestamp for the authentication session
   */
  private final long _timestamp;

  /**
   * The authentication settings included in this resource
   */
  private final Binary _authentications;

  /**
   * Checks for cookie expiration and updates the cookie data
   * as necessary.  This method makes a choice based on the
   * initialization timestamp of the cookie and whether the
   * cookie will expire at any point between the creation date
   * and the current date.
   * <p>
   * As a special case, if there are no cookies present, then
   * the method call may skip the system time and simply
   * return this Session object unchanged.
   * <p>
   * If one or more cookies is expired, then this method will
   * return a new Session object, identical to the current one
   * aside from the cookies which have been renewed.  Note that
   * it is possible that the entire cookie collection will be
   * expunged in the event that all cookies time out.
   * <p>
   * If, for whatever reason, no cookies end up being deleted,
   * then this method may return the current session unaltered.
   * <p>
   * This method internally uses the system time.
   *
   * @param original Session object to be updated
   * @param originalTimestamp Timestamp the cookies were received at
   * @return Updated session object
   */
  public static Session update(Session original, long originalTimestamp) {
    /*
     * With millisecond precision should be enough
     */

    return (update(original, originalTimestamp, System.currentTimeMillis()));

  }

  /**
   * Checks for cookie expiration and updates the cookie data
   * as necessary.  This method makes a choice based on the
   * initialization timestamp of the cookie and whether the
   * cookie will expire at any point between the creation date
   * and the current date.
   * <p>
   * As a special case, if there are no cookies present, then
   * the method call may skip the system time and simply
   * return this Session object unchanged.
   * <p>
   * If one or more cookies is expired, then this method will
   * return a new Session object, identical to the current one
   * aside from the cookies which have been renewed.  Note that
   * it is possible that the entire cookie collection will be
   * expunged in the event that all cookies time out.
   * <p>
   * If, for whatever reason, no cookies end up being deleted,
   * then this method may return the current session unaltered.
   * <p>
   * This method will not return the same object if it is
   * altered.
   *
   * @param original Session object to be updated
   * @param originalTimestamp Timestamp the cookies were received at
   * @param currentTimestamp Timestamp to be used for the lookup
   * @return Updated session object
   */
  public static Session update(
      final Session original,
      final long originalTimestamp,
      final long currentTimestamp) {

    // A session with no cookies is returned as is, without reading the clock. Otherwise each
    // cookie goes through Cookie.update, any with a max age of exactly 0 is dropped, and the
    // survivors keep their order. If the resulting list equals the original, the same object comes
    // back; otherwise a new Session reuses the data, URLs, authentications and creation timestamp
    // and replaces only the cookies. When every cookie expires, that new session has an empty
    // cookie list. A null original throws NullPointerException.
    List<Cookie> cookies =
        null;

    //  check for immediate optimization possibilities
    if (original.getCookies().isEmpty()) {
      //  same session, no update needed
      return original;

    } else {
      //  empty container for returned objects
      cookies = new java.util.ArrayList<Cookie>();

    }

    //  now for each cookie
    for (Cookie cookie :
        original.getCookies()) {

      //  check for update
      cookie =
          Cookie.update(
              cookie,
              originalTimestamp,
              currentTimestamp);

      //  check for expired cookie
      if (cookie.getMaxAge() != 0) {
        //  cookie still valid, add it back
        cookies.add(cookie);

      }

    }

    /*
     * looking for any changes
     */
    return (
        (cookies.equals(original.getCookies())) ?
            //  no change in collection, return existing object
            (original) :
            //  otherwise, return new object
            (
                new Session(
                    original.getData(),
                    original.getDocumentURL(),
                    original.getReferrerURL(),
                    cookies,
                    original.getAuthentications(),
                    original.getTimestamp())
            )
    );

  }

  /**
   * Verifies that all elements in a cookie collection
   * are clean
   * 
   * @param cookies Cookie collection to be tested
   */
  private static void verifyCookies(List<Cookie> cookies) {

    // Every element is visited and the first null aborts with NullPointerException; an empty list
    // passes.
    for (Cookie cookie :
        cookies) {

      if (cookie == null) {

        throw (new NullPointerException());

      }

    }

  }

  /**
   * Creates a new Session object
   *
   * @param data Sanitized document data object
   * @param documentURL URL for the document
   * @param referrerURL Referrer document URL
   * @param cookies Collection of cookies from the previous response
   * @param authentications List of authentications needed
   * @param timestamp Timestamp for the creation of this session
   */
  public Session(
      final Binary data,
      final String documentURL,
      final String referrerURL,
      final List<Cookie> cookies,
      final Binary authentications,
      final java.util.Date timestamp) {

    /*
     * Check for null pointers
     */
    if(cookies == null || timestamp == null) {

      // Cookies and timestamp are required; data, URLs and authentications may be null.
      throw (new NullPointerException());

    }

    /*
     * Check all cookies for programming errors
     */
    verifyCookies(cookies);

    _data = data;
    _documentURL = documentURL;
    _referrerURL = referrerURL;
    // A copy wrapped read-only: later changes to the caller's list do not reach the session, and
    // callers of getCookies cannot modify it.
    _cookies = Collections.unmodifiableList(new ArrayList<Cookie>(cookies));
    _authentications = authentications;
    // Kept as milliseconds rather than as the Date, so changing the caller's Date afterwards has
    // no effect.
    _timestamp = timestamp.getTime();

  }

  /**
   * Creates a new Session object
   *
   * @param documentURL URL for the document
   * @param referrerURL Referrer document URL
   * @param cookies Collection of cookies from the previous response
   * @param authentications List of authentications needed
   * @param timestamp Timestamp for the creation of this session
   */
  public Session(
      final String documentURL,
      final String referrerURL,
      final List<Cookie> cookies,
      final Binary authentications,
      final java.util.Date timestamp) {

    this(null, documentURL, referrerURL, cookies, authentications, timestamp);

  }

  /**
   * Creates a new Session object
   *
   * @param cookies Collection of cookies from the previous response
   */
  public Session(final List<Cookie> cookies) {

    // Uses the current time as the creation timestamp and leaves data, URLs and authentications
    // null.
    this(null, null, cookies, null, new java.util.Date());

  }

  //
  // Bean accessor methods

  public Binary getAuthentications() {
    return _authentications;
  }

  public List<Cookie> getCookies() {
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

  public java.util.Date getTimestamp() {
    // A fresh Date on every call, so callers cannot alter the stored timestamp.
    return new java.util.Date(_timestamp);
  }

  //
  // Object method implementations

  public boolean equals(Object obj) {
    if (this == obj)
      return true;

    // Session is final, so instanceof is an exact type test here.
    if (!(obj instanceof Session))
      return false;

    Session other = (Session)obj;

    // Timestamps compare at millisecond precision through the Date values.
    return (
        com.torvelia.robosuite.api.java.util.EqualsUtil.equal(
            getAuthentications(), other.getAuthentications()) &&
            com.torvelia.robosuite.api.java.util.EqualsUtil.equal(
                getCookies(), other.getCookies()) &&
            com.torvelia.robosuite.api.java.util.EqualsUtil.equal(
                getData(), other.getData()) &&
            com.torvelia.robosuite.api.java.util.EqualsUtil.equal(
                getDocumentURL(), other.getDocumentURL()) &&
            com.torvelia.robosuite.api.java.util.EqualsUtil.equal(
                getReferrerURL(), other.getReferrerURL()) &&
            com.torvelia.robosuite.api.java.util.EqualsUtil.equal(
                getTimestamp(), other.getTimestamp())
    );

  }

  public int hashCode() {
    // XOR over the six parts that equals compares; getTimestamp allocates a new Date on each call.
    return (
        com.torvelia.robosuite.api.java.util.HashCodeUtil.hashCode(
            getAuthentications()) ^
            com.torvelia.robosuite.api.java.util.HashCodeUtil.hashCode(
                getCookies()) ^
            com.torvelia.robosuite.api.java.util.HashCodeUtil
                .hashCode(getData()) ^
            com.torvelia.robosuite.api.java.util.HashCodeUtil.hashCode(
                getDocumentURL()) ^
            com.torvelia.robosuite.api.java.util.HashCodeUtil.hashCode(
                getReferrerURL()) ^
            com.torvelia.robosuite.api.java.util.HashCodeUtil.hashCode(
                getTimestamp())
    );

  }

  public String toString() {
    return "Session(documentURL=" +
        getDocumentURL() +
        ", referrerURL=" +
        getReferrerURL() +
        ", cookies=" +
        getCookies() +
        ", timestamp=" +
        getTimestamp() +
        ", authentications=" +
        getAuthentications() +
        ", document=" +
        getData() +
        ')';
  }

}
// end Session
