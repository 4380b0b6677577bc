package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.EqualsUtil;

/**
 * A robot library is a set of reusable robots "installed"
 * in the RoboSuite Server.
 *
 * A RepositoryRobotLibrary is a robot library that will be downloaded from
 * the RoboSuite Repository.
 *
 */
public class RepositoryRobotLibrary implements RobotLibrary {
  private static final long serialVersionUID = -1059231558773032809L;

  /**
   * Default timeout for robot library ZIP cache (in ms)
   */
  private static final long _defaultTimeout = 120000;

  /**
   * Repository URL
   */
  private final String _repositoryURL;

  /**
   * Project name
   */
  private final String _projectName;

  /**
   * User name
   */
  private final String _userName;

  /**
   * Password
   */
  private final String _password;

  /**
   * Timeout for the robot library ZIP cache (in ms)
   */
  private final long _cacheTimeout;

  /**
   * Creates new repository robot library.
   *
   * @param repositoryURL URL to the repository from which this library
   * will be downloaded.
   *
   * @param projectName Name of the project in the repository from which
   * this library will be downloaded.
   *
   * @param cacheTimeout The duration of how long the downloaded library
   * will be cached. Units are in milliseconds.
   * -1 selects the default timeout of two minutes.
   *
   */
  public RepositoryRobotLibrary(
    final String repositoryURL,
    final String projectName,
    final long cacheTimeout) {

    // The short form leaves user name and password null; validation and the -1 default are handled
    // once, in the five-argument constructor.
    this(repositoryURL, projectName, cacheTimeout, null, null);

  }

  /**
   * Creates new repository robot library.
   *
   * @param repositoryURL URL to the repository from which this library
   * will be downloaded.
   *
   * @param projectName Name of the project in the repository from which
   * this library will be downloaded.
   *
   * @param cacheTimeout The duration of how long the downloaded library
   * will be cached. Units are in milliseconds.
   * -1 selects the default timeout of two minutes.
   *
   * @param repositoryUserName User name for connecting to the repository.
   *
   * @param repositoryPassword Password for connecting to the repository.
   *
   */
  public RepositoryRobotLibrary(
    final String repositoryURL,
    final String projectName,
    final long cacheTimeout,
    final String repositoryUserName,
    final String repositoryPassword) {

    // Checks run in order and the first failure wins, so a null URL is reported even when the
    // project name is also missing. No field is set until every check has passed.
    if (repositoryURL == null || "".equals(repositoryURL)) {
      throw new IllegalArgumentException(
        "repository URL may not be null, or empty"
      );

    } else if (projectName == null || "".equals(projectName)) {
      throw new IllegalArgumentException(
        "Project Name may not be null, or empty"
      );

    } else if(cacheTimeout < -1) {
      // Only values below -1 are rejected; 0 is accepted and stored as given, and -1 is the single
      // sentinel for the default.
      throw new IllegalArgumentException(
        "CacheTimeout must be a positive integer, or -1 indicating default timeout"
      );

    }

    _repositoryURL = repositoryURL;
    _projectName = projectName;

    // Example: -1 becomes 120000 (two minutes), while 5000 stays 5000.
    if (cacheTimeout == -1) {
      _cacheTimeout = _defaultTimeout;

    } else {
      _cacheTimeout = cacheTimeout;

    }

    // Credentials are not checked and may be null or empty.
    _userName = repositoryUserName;
    _password = repositoryPassword;

  }

  /**
   * Accessor to the repository URL from which
   * this robot library will be downloaded.
   *
   * @return The repository URL.
   */
  public String getRepositoryURL() {
    return _repositoryURL;
  }

  /**
   * Accessor to the project name for this
   * robot library.
   *
   * @return The project name.
   */
  public String getProjectName() {
    return _projectName;
  }

  /**
   * Accessor for the user name to connect to
   * the repository.
   *
   * @return The user name.
   */
  public String getUserName() {
    return _userName;
  }

  /**
   * Accessor for the password used for connecting
   * to the repository.
   *
   * @return The password.
   */
  public String getPassword() {
    return _password;
  }

   /**
    * Accessor to Cache Timeout.
    *
    * <p>Timeout is specified in milliseconds. A value of -1
    * given to the constructor is replaced by the default.</p>
    *
    * <p>The default is 120,000 (i.e. 2 minutes).</p>
    *
    * @return The cache timeout in milliseconds.
    */
  public long getCacheTimeout() {
    return _cacheTimeout;
  }


  public boolean equals(Object o) {
    if (this == o) return true;
    // getClass rather than instanceof, so a subclass instance never equals a plain
    // RepositoryRobotLibrary.
    if (o == null || getClass() != o.getClass()) return false;

    RepositoryRobotLibrary that = (RepositoryRobotLibrary) o;

    // The constructor guarantees URL and project name are non-null, so they are dereferenced
    // directly. The cache timeout takes no part in equality.
    if (!_projectName.equals(that._projectName)) return false;
    if (!_repositoryURL.equals(that._repositoryURL)) return false;
    if (!EqualsUtil.emptyEqualsNull(_userName, that._userName)) return false;
    if (!EqualsUtil.emptyEqualsNull(_password, that._password)) return false;

    return true;
  }

  public int hashCode() {
    // Multiplier-31 hash in field order; user name and password contribute 0 when null, while URL
    // and project name need no null guard.
    int result = _repositoryURL.hashCode();
    result = 31 * result + _projectName.hashCode();
    result = 31 * result + (_userName != null ? _userName.hashCode() : 0);
    result = 31 * result + (_password != null ? _password.hashCode() : 0);
    return result;
  }


  public String toString() {
    return "RepositoryRobotLibrary{" +
      "_repositoryURL='" + _repositoryURL + '\'' +
      ", _projectName='" + _projectName + '\'' +
      ", _userName='" + _userName + '\'' +
      ", _password='" + _password + '\'' +
      '}';
  }

}
