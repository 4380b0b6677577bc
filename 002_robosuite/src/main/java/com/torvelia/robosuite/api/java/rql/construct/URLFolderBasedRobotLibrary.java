package com.torvelia.robosuite.api.java.rql.construct;

/**
 * An implementation of FolderBasedRobotLibrary that represents a URL that
 * serves a directory of robots or archived robot packs. When a remote robot library is used
 * to specify a robot to be executed, RQL will access the specified URL in
 * order to obtain the list of available robots that can be executed.
 * @see FolderBasedRobotLibrary
 */
public final class URLFolderBasedRobotLibrary implements FolderBasedRobotLibrary {
	
	private static final long serialVersionUID = 3490119977163320701L;
	
	/** The remote robot library URL */
	private final String _libraryURL;
	
	/**
	 * Constructor.
	 * @param libraryURL the library URL.
	 */
	public URLFolderBasedRobotLibrary (String libraryURL) {
		// The null check lets equals and hashCode call _libraryURL directly.
		if (libraryURL == null)
			throw new NullPointerException ();
		_libraryURL = libraryURL;
	}

	/**
	 * Returns the URL containing the list of robots that can be executed.
	 * @return the URL containing the list of robots that can be executed.
	 */
	public String getLibraryURL () {
		return _libraryURL;
	}
	
	/**
	 * Determines if this remote library URL equals the given remote library. The given object must be
	 * a non-null URLFolderBasedRobotLibrary having the same URL.
	 */
	public boolean equals (Object obj) {
		if (this == obj)
			return true;
		else if (!(obj instanceof URLFolderBasedRobotLibrary))
			return false;
		else {
			URLFolderBasedRobotLibrary rcp = (URLFolderBasedRobotLibrary) obj;
			// The URL alone decides equality. The string match is exact, so URLs differing in case
			// or a trailing slash are distinct.
			return 
				_libraryURL.equals(rcp._libraryURL);
		}
	}
	
	/**
	 * Returns the hashCode of this remote library URL.
	 */
	public int hashCode () {
		return _libraryURL.hashCode();
	}
	
	/**
	 * Returns a human readable description of this remote library URL.
	 */
	public String toString () {
		// Labelled directoryURL, but it prints the library URL field.
		return
			"URLFolderBasedRobotLibrary" +
			'(' +
			"directoryURL = " + _libraryURL +
			')';
	}
}
