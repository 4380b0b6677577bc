/*
 * Fills gaps in execute requests from a deployment descriptor and forwards every request to the
 * engine the descriptor names. For an ExecuteRequest, the descriptor supplies whatever the request
 * leaves unset among the robot library, the credentials, the common robot environment and the
 * message environment, and a new request is built from the result. Other request types pass
 * through unchanged. The descriptor is fetched from the provider on every call.
 */
package com.torvelia.robosuite.api.java.rql.engine.deploy;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.CommonRobotEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.Environment;
import com.torvelia.robosuite.api.java.rql.construct.Environments;
import com.torvelia.robosuite.api.java.rql.construct.ExecuteRequest;
import com.torvelia.robosuite.api.java.rql.construct.MessageEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotLibrary;
import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.RQLHandler;
import com.torvelia.robosuite.api.java.util.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides support for basic application deployment functionality including deployment descriptor,
 * and automatic configuration of execution requests.
 *
 */
public class DeploymentSupportRQLEngine implements RQLEngine {

    private static final Debug _DEBUG = Debug.getDebug(DeploymentSupportRQLEngine.class);
    private DeploymentDescriptorProvider _descriptorProvider;

    public DeploymentSupportRQLEngine(DeploymentDescriptorProvider descriptorProvider) {
        if (descriptorProvider == null) {
            throw new NullPointerException();
        }
        _descriptorProvider = descriptorProvider;
    }

    public List<RQLResponse> request(RQLRequest request, RQLHandler handler) throws RQLException {
        // Fetched per request, so a caching provider decides how often the descriptor is actually
        // reread.
        DeploymentDescriptor descriptor = _descriptorProvider.getDeploymentDescriptor();
        if (_DEBUG.isOn()) {
            _DEBUG.log("Using descriptor: " + descriptor);
        }

        if (request instanceof ExecuteRequest) {

            ExecuteRequest executeRequest = (ExecuteRequest)request;

            String robotURL = executeRequest.getRobotURL();

            RobotLibrary robotLibrary = executeRequest.getRobotLibrary();
            if (robotLibrary == null) {
                robotLibrary = descriptor.getRobotLibrary();
            }

            String username = executeRequest.getUsername();
            String password = executeRequest.getPassword();
            // Credentials are taken as a pair: when the request has no username, the descriptor's
            // password replaces the request's password too.
            if (username == null) {
                username = descriptor.getUsername();
                password = descriptor.getPassword();
            }

            String projectName = executeRequest.getProjectName();
            String executionId = executeRequest.getExecutionId();

            // Check the request environments, then the defaults, for CommonRobotEnvironment and MessageEnvironment objects
            List<Environment> environmentsList = new ArrayList<Environment>(executeRequest.getEnvironments());
            Environments requestEnvs = executeRequest.getEnvironments();
            Environments descriptorEnvs = descriptor.getEnvironments();
            // Defaults are appended in this order, common robot environment first, each only if
            // the request has none of that class.
            fillInDefaultEnvironment(environmentsList, requestEnvs, descriptorEnvs,
                    CommonRobotEnvironment.class);
            fillInDefaultEnvironment(environmentsList, requestEnvs, descriptorEnvs,
                    MessageEnvironment.class);
            
            Environments environments = new Environments(environmentsList);
            // A new request is built instead of changing the caller's; the project name and
            // execution id are carried over as they are.
            request = new ExecuteRequest(username, password, robotURL, robotLibrary, environments,
                    projectName, executionId);
            if (_DEBUG.isOn()) {
                _DEBUG.log("Modified execute request: " + request);
            }
        }

        // Delegation goes to the engine named by the descriptor, not to any engine held here.
        return descriptor.getRQLEngine().request(request, handler);
    }

    /**
     * Adds the default environment of class <code>envClass</code> to <code>envList</code>
     * if the original environments don't contain one.
     */
    private void fillInDefaultEnvironment(List<Environment> envList, Environments originalEnvs,
            Environments defaultEnvs, Class envClass) {

        Environment env = originalEnvs.getEnvironmentByClass(envClass);
        // A request environment of the class wins over the default, and a descriptor without
        // environments adds nothing.
        if (env != null || defaultEnvs == null) {
            return;
        }
        env = defaultEnvs.getEnvironmentByClass(envClass);
        if (env != null) {
            envList.add(env);
        }
    }

    public String toString() {
        return "DeploymentSupportRQLEngine(descriptorProvider=" + _descriptorProvider + ')';
    }
}
