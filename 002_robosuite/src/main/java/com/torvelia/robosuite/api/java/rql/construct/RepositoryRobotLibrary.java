package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.EqualsUtil;

/**
 * Represents a repository robot library.
 */
public class RepositoryRobotLibrary implements RobotLibrary {
	private static final long serialVersionUID = -1059231558773032809L;
	/**
	 * Two minutes, in milliseconds; used when the caller passes -1 as the cache timeout.
	 */
	private static final long _defaultTimeout = 120000;

	private String _repositoryURL;
	private String _projectName;
	private long _cacheTimeout;
	private String _userName;
	private String _password;

	/**
	 * @param repositoryURL URL to repository
	 * @param projectName name of the repository project holding reference to the robot library, never empty or null
	 * @param cacheTimeout maximum library cache timeout allowed in milliseconds.
	 */
	public RepositoryRobotLibrary(final String repositoryURL, final String projectName, final long cacheTimeout) {
		if (repositoryURL == null || "".equals(repositoryURL)) {
			throw new IllegalArgumentException("repository URL may not be null, or empty");
		}
		if (projectName == null || "".equals(projectName)) {
			throw new IllegalArgumentException("Project Name may not be null, or empty");
		}

		// -1 selects the default, 0 and above are stored as given, and anything below -1 is
		// rejected.
		if (cacheTimeout < -1) {
			throw new IllegalArgumentException("CacheTimeout must be a positive integer, or -1 indicating default timeout");
		}

		_repositoryURL = repositoryURL;
		_projectName = projectName;
		if (cacheTimeout == -1) {
			_cacheTimeout = _defaultTimeout;
		} else {
			_cacheTimeout = cacheTimeout;
		}
	}

	/**
	 * @param repositoryURL URL to repository
	 * @param projectName name of the repository project holding reference to the robot library, never empty or null
	 * @param cacheTimeout maximum library cache timeout allowed in milliseconds.
	 * @param repositoryUserName username for accessing the repository URL
	 * @param repositoryPassword password for accessing the repository URL
	 */
	public RepositoryRobotLibrary(final String repositoryURL, final String projectName, final long cacheTimeout, final String repositoryUserName, final String repositoryPassword) {
		this(repositoryURL, projectName, cacheTimeout);

		// Credentials are optional and may stay null.
		_userName = repositoryUserName;
		_password = repositoryPassword;
	}

	/**
	 * @return URL to repository
	 */
	public String getRepositoryURL() {
		return _repositoryURL;
	}

	/**
	 * @return name of the repository project holding reference to the robot library, never empty or null
	 */
	public String getProjectName() {
		return _projectName;
	}

	/**
	 * @return username for accessing the repository URL
	 */
	public String getUserName() {
		return _userName;
	}

	/**
	 * @return password for accessing the repository URL
	 */
	public String getPassword() {
		return _password;
	}

	/**
	 * @return maximum library cache timeout allowed in milliseconds.
	 */
	public long getCacheTimeout() {
		return _cacheTimeout;
	}

	/**
	 * Project name and URL must match exactly. For credentials, null and an empty string count as
	 * equal. Cache timeout is not compared.
	 */
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		final RepositoryRobotLibrary that = (RepositoryRobotLibrary) o;

		if (!_projectName.equals(that._projectName))
			return false;
		if (!_repositoryURL.equals(that._repositoryURL))
			return false;

		if (!EqualsUtil.emptyEqualsNull(_userName, that._userName))
			return false;
		if (!EqualsUtil.emptyEqualsNull(_password, that._password))
			return false;

		return true;
	}

	/**
	 * Cache timeout is left out, as in equals.
	 */
	public int hashCode() {
		int result;
		result = _repositoryURL.hashCode();
		result = 31 * result + _projectName.hashCode();
		result = 31 * result + (_userName != null ? _userName.hashCode() : 0);
		result = 31 * result + (_password != null ? _password.hashCode() : 0);
		return result;
	}

	/**
	 * The password is masked, or printed as null when unset; cache timeout is not shown.
	 */
	public String toString() {
		return "RepositoryRobotLibrary{" +
				"_repositoryURL='" + _repositoryURL + '\'' +
				", _projectName='" + _projectName + '\'' +
				", _userName='" + _userName + '\'' +
				", _password='" + (_password == null ? null : "****") + '\'' +
				'}';
	}
}
