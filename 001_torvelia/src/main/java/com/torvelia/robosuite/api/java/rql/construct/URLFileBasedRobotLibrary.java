package com.torvelia.robosuite.api.java.rql.construct;

/**
 * This class encapsulates the URL for one robot file.
 */
public final class URLFileBasedRobotLibrary implements FileBasedRobotLibrary {
  private static final long serialVersionUID = 6844133200716945866L;

  /**
   * The URL for the robot file
   */
  private final String _libraryURL;

  /**
   * If true - caching is enabled
   */
  private final boolean _cachingEnabled;

  /**
   * If caching is enabled, the time (in
   * milliseconds) it is in the cache
   */
  private final int _cacheTimeout;

  /**
   * Creates a URLFileBasedRobotLibrary.
   *
   * Caching is disabled.
   *
   * @param libraryURL The URL for the library.
   * The library URL string must be a valid URL (e.g. compliant to
   * java.net.URL class), and must make reference to a ZIP file.
   */
  public URLFileBasedRobotLibrary(final String libraryURL) {

    /*
     * Caching disabled.
     */
    this(libraryURL, 0, false);

  }

  /**
   * Creates a URL robot library,
   * with caching enabled.
   *
   * @param libraryURL The URL for the library.
   * The library URL string must be a valid URL (e.g. compliant to
   * java.net.URL class), and must make reference to a ZIP file.
   *
   * @param cacheTimeout The timeout for the library.
   * Cache timeout specified in milliseconds.
   * Negative values are not valid for this
   * robot library. If you wish to disable caching, then
   * use the other constructor without cache timeout
   * parameter.
   *
   */
  public URLFileBasedRobotLibrary(
    final String libraryURL, final int cacheTimeout) {

    /*
     * if a cacheTimeout passed in, then we enable caching
     * by default.
     */
    this(libraryURL, cacheTimeout, true);

  }

  /**
   * Creates a URLFileBasedRobotLibrary.
   *
   * @param libraryURL The URL for the library.
   * The library URL string must be a valid URL (e.g. compliant to
   * java.net.URL class), and must make reference to a ZIP file.
   *
   * @param cacheTimeout The timeout for the library.
   * Cache timeout specified in milliseconds.
   * Negative values are not valid for this
   * robot library.
   *
   * @param cachingEnabled Whether caching is enabled.
   */
  private URLFileBasedRobotLibrary(
    final String libraryURL,
    final int cacheTimeout,
    final boolean cachingEnabled) {

    /*
     * Ensure parameters are clean
     */
    if (libraryURL == null)
      throw (new NullPointerException());
    // Zero passes this check, so caching may be enabled with a 0 ms timeout. The null check runs
    // first, so a null URL with a negative timeout reports the null.
    if (cacheTimeout < 0)
      throw (
        new IllegalArgumentException(
          "The cacheTimeout parameter must be positive.")
      );

    // Only the one-argument constructor disables caching, and it always passes a timeout of 0, so
    // every disabled instance carries 0.
    _libraryURL = libraryURL;
    _cachingEnabled = cachingEnabled;
    _cacheTimeout = cacheTimeout;

  }


  /**
   * Accessor method to get the library URL
   */
  public String getLibraryURL() {
    return (_libraryURL);
  }


  /**
   * Accessor method to timeout when
   * caching is enabled.
   */
  public int getCacheTimeout() {
    return (_cacheTimeout);
  }

  /**
   * If true, caching is enabled for this library.
   */
  public boolean isCachingEnabled() {
    return (_cachingEnabled);
  }

  //
  // Object method implementations

  public boolean equals(final Object obj) {
    if (this == obj) return (true);

    // The class is final, so instanceof admits only this exact type.
    if (!(obj instanceof URLFileBasedRobotLibrary)) {
      return (false);
    }

    URLFileBasedRobotLibrary other =
        (URLFileBasedRobotLibrary) obj;

    // The timeout is compared even when caching is off; disabled instances always hold 0, so they
    // still match each other.
    return (
        (_libraryURL.equals(other._libraryURL)) &&
            (_cachingEnabled == other._cachingEnabled) &&
            (_cacheTimeout == other._cacheTimeout)
    );

  }

  public int hashCode() {
    // XOR over the same three fields that equals compares.
    return (
      (
        com.torvelia.robosuite.api.java.util.HashCodeUtil.hashCode(_libraryURL)
      )
      ^ (
        com.torvelia.robosuite.api.java.util.HashCodeUtil.hashCode(_cachingEnabled)
      )
      ^ (
        com.torvelia.robosuite.api.java.util.HashCodeUtil.hashCode(_cacheTimeout)
      )
    );

  }

  /**
   * With caching off the timeout shows as "disabled" instead of 0; with caching on, a timeout of
   * 5000 prints as 5000.
   */
  public String toString() {
    /*
     * no sense printing cache timeout if caching is
     * disabled. guard that!
     */
    final String cacheTimeoutString =
        (
            _cachingEnabled ?
                /*
                 * printed out as a number of milliseconds
                 */
                (String.valueOf(_cacheTimeout)) :
                "disabled"
        );

    return (
      ("URLFileBasedRobotLibrary(libraryURL = ")
      + (_libraryURL)
      + (", cacheEnabled=")
      + (_cachingEnabled)
      + (", cacheTimeout=")
      + (cacheTimeoutString)
      + (')')
    );

  }

}
//- end URLFileBasedRobotLibrary
