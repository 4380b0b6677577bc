package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.HashCodeUtil;

/**
 * An implementation of FileBasedRobotLibrary that represents a URL that
 * serves a robot or archived robot pack. When a remote robot library is used
 * to specify a robot to be executed, RQL will access the specified URL in
 * order to obtain the necessary robot to execute it.
 * @see FileBasedRobotLibrary
 */
public final class URLFileBasedRobotLibrary implements FileBasedRobotLibrary {
	
	private static final long serialVersionUID = 6844133200716945866L;
	
	/** The remote robot library URL */
	private final String _libraryURL;
	
	/** If we should enable caching for this library */
	private final boolean _cachingEnabled;
	
	/** If we are cacheing this library, specifies the timeout value */
	private final int _cacheTimeout;
	
	/**
	 * Constructs a remote library URL with the given directory URL. Caching is automatically
	 * disabled.
	 * @param libraryURL a URL that will be used to obtain robots for execution.
	 * @throws NullPointerException if libraryURL is null
	 */
	public URLFileBasedRobotLibrary (String libraryURL) {
		// Timeout 0 with caching off. The timeout still takes part in equals and hashCode.
		this (libraryURL, 0, false);
	}
	
	/**
	 * Constuct a remote robot library for the specified libraryURL, with caching
	 * enabled.
	 * @param libraryURL a URL that will be used to obtain robots for execution.
	 * @param cacheTimeout the time in seconds to cache the library.
	 * @throws NullPointerException if libraryURL is null
	 */
	public URLFileBasedRobotLibrary (String libraryURL, int cacheTimeout) {
		// Caching is always enabled here, even when cacheTimeout is 0.
		this (libraryURL, cacheTimeout, true);
	}
	
	/**
	 * Constructor.
	 * @param libraryURL the URL
	 * @param cacheTimeout the cache timeout for this library
	 * @param cacheEnabled if the cache is enabled for this library 
	 */
	private URLFileBasedRobotLibrary (String libraryURL, int cacheTimeout, boolean cacheEnabled) {
		// Rejecting null here lets equals and hashCode use _libraryURL without checks.
		if (libraryURL == null)
			throw new NullPointerException ();
		// Only negative values are rejected; 0 passes.
		if (cacheTimeout < 0)
			throw new IllegalArgumentException ("The cacheTimout parameter must be positive.");
		_libraryURL = libraryURL;
		_cachingEnabled = cacheEnabled;
		_cacheTimeout = cacheTimeout;
	}
	
	/**
	 * Returns the library URL containing files to be executed by RQL.
	 * @return the library URL containing files to be executed by RQL.
	 */
	public String getLibraryURL () {
		return _libraryURL;
	}
	
	/**
	 * Returns the cache timeout for this library.
	 * @return the cache timeout for this library.
	 */
	public int getCacheTimeout () {
		return _cacheTimeout;
	}
	
	/**
	 * Returns if caching is enabled for this library.
	 * @return <code>true</code> if caching is enabled for this library - <code>false</code> otherwise.
	 */
	public boolean isCachingEnabled () {
		return _cachingEnabled;
	}
	
	/**
	 * Determines if this remote library URL equals the given remote library. The given object must be
	 * a non-null URLFileBasedRobotLibrary object with the same URL and the same caching settings.
	 */
	public boolean equals (Object obj) {
		if (this == obj)
			return true;
		else if (!(obj instanceof URLFileBasedRobotLibrary))
			return false;
		else {
			URLFileBasedRobotLibrary rcp = (URLFileBasedRobotLibrary) obj;
			// The timeout is compared even when caching is off. Both paths give 0 then, so two
			// caching-off libraries with the same URL are equal.
			return 	_libraryURL.equals(rcp._libraryURL) &&
							_cachingEnabled == rcp._cachingEnabled &&
							_cacheTimeout == rcp._cacheTimeout;
		}
	}
	
	/**
	 * Returns the hashCode of this remote library URL.
	 */
	public int hashCode () {
		// Equal objects hash alike because the same three fields decide equals.
		return
			HashCodeUtil.hashCode(_libraryURL) ^
			HashCodeUtil.hashCode(_cachingEnabled) ^
			HashCodeUtil.hashCode(_cacheTimeout);
	}
	
	/**
	 * Returns a human readable description of this remote library URL.
	 */
	public String toString () {
		// Shows "disabled" in place of the timeout when caching is off.
		return
			"URLFileBasedRobotLibrary" +
			'(' +
			"libraryURL = " + _libraryURL +
			", " +
			"cacheEnabled=" + _cachingEnabled +
			", " +
			"cacheTimeout=" + (_cachingEnabled ? String.valueOf(_cacheTimeout) : "disabled") +
			')';
	}
}
