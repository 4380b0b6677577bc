/*
 * An RQLEngine that fetches the current DeploymentDescriptor for every request and forwards the
 * request to the engine that descriptor names. An ExecuteRequest is first rebuilt so that a
 * missing robot library, missing credentials and missing common robot or message environments take
 * the descriptor's defaults; other request types are forwarded unchanged. Because the provider is
 * asked on every call, how often the descriptor is re-read depends on the provider, for example a
 * caching one.
 */
package com.torvelia.robosuite.api.java.rql.engine.deploy;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.CommonRobotEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.Environment;
import com.torvelia.robosuite.api.java.rql.construct.Environments;
import com.torvelia.robosuite.api.java.rql.construct.ExecuteRequest;
import com.torvelia.robosuite.api.java.rql.construct.MessageEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RobotLibrary;
import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.RQLHandler;
import com.torvelia.robosuite.api.java.util.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * An RQL engine that provides some support for deployment.
 */
public class DeploymentSupportRQLEngine implements RQLEngine {
  
  private static final Debug _DEBUG =
              Debug.getDebug(DeploymentSupportRQLEngine.class);
  
  private DeploymentDescriptorProvider _descriptorProvider;
  
  public DeploymentSupportRQLEngine (
                                  DeploymentDescriptorProvider descriptorProvider) {
    if (descriptorProvider == null) {
      throw new NullPointerException();
    }
    _descriptorProvider = descriptorProvider;
  }

  public List request (RQLRequest request, RQLHandler handler)
                 throws RQLException {
    // Fetched before the request type is checked, so non-execute requests also need a working
    // provider; a failure here ends the call before any engine is reached.
    DeploymentDescriptor descriptor =
               _descriptorProvider.getDeploymentDescriptor();
    
    if (_DEBUG.isOn()) {
      _DEBUG.log("Using descriptor: " + descriptor);
    }
    
    if (request instanceof ExecuteRequest) {
      ExecuteRequest executeRequest = (ExecuteRequest) request;
      String robotURL = executeRequest.getRobotURL();
      RobotLibrary robotLibrary = executeRequest.getRobotLibrary();
      if (robotLibrary == null) {
        robotLibrary = descriptor.getRobotLibrary();
      }
      String username = executeRequest.getUsername();
      String password = executeRequest.getPassword();
      // Credentials are taken as a pair. With no username, both username and password come from
      // the descriptor, so a request password sent without a username is discarded. With a
      // username, the request's own password is kept, even if it is null.
      if (username == null) {
        username = descriptor.getUsername();
        password = descriptor.getPassword();
      }
      String projectName = executeRequest.getProjectName();
      String executionId = executeRequest.getExecutionId();
      // A mutable copy of the request's environments; defaults are only appended to it and never
      // replace an environment the request already has.
      List environmentsList =
              new ArrayList(executeRequest.getEnvironments());
      Environments requestEnvs = executeRequest.getEnvironments();
      Environments descriptorEnvs = descriptor.getEnvironments();
      // The common robot call comes before the message call, so the rebuilt list holds the
      // request's environments, then any default common robot environment, then any default
      // message environment.
      fillInDefaultEnvironment(environmentsList, requestEnvs, descriptorEnvs,
                               CommonRobotEnvironment.class);
      fillInDefaultEnvironment(environmentsList, requestEnvs, descriptorEnvs,
                               MessageEnvironment.class);
      Environments environments =
        new Environments(environmentsList);
      // The caller's request object is not modified; the local reference now points to a new
      // ExecuteRequest built from the merged values.
      request = new ExecuteRequest(username, password, robotURL, robotLibrary,
                                   environments, projectName, executionId);
      if (_DEBUG.isOn()) {
        _DEBUG.log("Modified execute request: " + request);
      }
    }
    return descriptor.getRQLEngine().request(request, handler);
  }

  /**
   * Adds the descriptor's environment of envClass only when the request has none of that class.
   * For example, if the request holds only a message environment and the descriptor holds both
   * kinds, the CommonRobotEnvironment call adds the descriptor's common robot environment and the
   * MessageEnvironment call adds nothing.
   */
  private void fillInDefaultEnvironment (List envList, Environments originalEnvs,
                                         Environments defaultEnvs, Class envClass) {
    Environment env = originalEnvs.getEnvironmentByClass(envClass);
    // The base DeploymentDescriptor constructor accepts null environments, and that case adds
    // nothing; the request's environments are dereferenced without a check.
    if (env != null || defaultEnvs == null) {
      return;
    }
    env = defaultEnvs.getEnvironmentByClass(envClass);
    if (env != null) {
      envList.add(env);
    }
  }

  /**
   * Returns a string representation of this engine.
   * @return a string representation of this engine
   */
  @Override
  public String toString() {
    return "DeploymentSupportRQLEngine("
            + "descriptorProvider=" + _descriptorProvider
            + ')';
  }
}
