package com.torvelia.robosuite.api.java.rql.engine.deploy;

import com.torvelia.robosuite.api.java.rql.construct.CommonRobotEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.Environment;
import com.torvelia.robosuite.api.java.rql.construct.Environments;
import com.torvelia.robosuite.api.java.rql.construct.MessageEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.RobotLibrary;
import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * This is an immutable deployment descriptor.
 */
public class DeploymentDescriptor {
  
  private final RQLEngine _engine;
  private final RobotLibrary _robotLibrary;
  private final Environments _environments;
  private final String _username;
  private final String _password;
  
  /**
   * Null environments are skipped, so the result holds zero, one or two entries.
   */
  private static Environments makeEnvironments (
                        CommonRobotEnvironment commonRobotEnvironment,
                        MessageEnvironment messageEnvironment) {
    List<Environment> environments = new ArrayList();
    if (commonRobotEnvironment != null) {
      environments.add(commonRobotEnvironment);
    }
    if (messageEnvironment != null) {
      environments.add(messageEnvironment);
    }
    return new Environments(environments);
  }
  
  /**
   * A convenience constructor that creates the <code>Environments</code>
   * instance for you.
   * @param engine the RQL engine
   * @param robotLibrary the robot library to use
   * @param commonRobotEnvironment the common robot environment to use
   * @param messageEnvironment the message environment to use
   * @param username the default robo username
   * @param password the default robo password
   */
  public DeploymentDescriptor (RQLEngine engine,
                               RobotLibrary robotLibrary,
                               CommonRobotEnvironment commonRobotEnvironment,
                               MessageEnvironment messageEnvironment,
                               String username,
                               String password) {
    this(engine, robotLibrary,
         makeEnvironments(commonRobotEnvironment, messageEnvironment),
         username, password);
  }
  
  /**
   * The base constructor.
   * @param engine the RQL engine used by the deployment
   * @param robotLibrary the default robot library to use
   * @param environments the default environments to use
   * @param username the default robo username
   * @param password the default robo password
   */
  public DeploymentDescriptor (RQLEngine engine,
                               RobotLibrary robotLibrary,
                               Environments environments,
                               String username,
                               String password) {
    // Only the engine is required; library, environments, username and password may be null.
    if (engine == null) {
      throw new NullPointerException();
    }
    _engine = engine;
    _robotLibrary = robotLibrary;
    _environments = environments;
    _username = username;
    _password = password;
  }

  /**
   * Gets the RQL engine used as part of this descriptor.
   * @return the RQL engine
   */
  public RQLEngine getRQLEngine () {
    return _engine;
  }

  /**
   * Gets the default environments used as part of this descriptor.
   * @return the default environments
   */
  public Environments getEnvironments () {
    return _environments;
  }

  /**
   * Gets the default robot library used as part of this descriptor.
   * @return the default robot library
   */
  public RobotLibrary getRobotLibrary () {
    return _robotLibrary;
  }

  /**
   * Gets the default Robo Server username used as part of this descriptor.
   * @return the username
   */
  public String getUsername () {
    return _username;
  }

  /**
   * Gets the default Robo Server password used as part of this descriptor.
   * @return the password
   */
  public String getPassword () {
    return _password;
  }

  /**
   * Returns a string representation of this descriptor
   * @return a string represetnation
   */
  @Override
  public String toString() {
    // Username and password are not included in this string.
    return "DeploymentDescriptor(rqlEngine=" + _engine
        + ", robotLibrary=" + _robotLibrary
        + ", environments=" + _environments
        + ')';
  }
}
