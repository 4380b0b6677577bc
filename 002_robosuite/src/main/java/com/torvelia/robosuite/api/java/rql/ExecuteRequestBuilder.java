package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.rql.construct.Environment;
import com.torvelia.robosuite.api.java.rql.construct.Environments;
import com.torvelia.robosuite.api.java.rql.construct.ExecuteRequest;
import com.torvelia.robosuite.api.java.rql.construct.InputObjectEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.RQLObject;
import com.torvelia.robosuite.api.java.rql.construct.RQLObjects;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequestFactory;
import com.torvelia.robosuite.api.java.rql.construct.RobotLibrary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>This class can be used as a builder/factory to construct
 * {@link ExecuteRequest}s by combining the extra functionality for
 * building individual RQLObjects found in the utility class
 * {@link RQLObjectBuilder}.<br>
 *
 * <p>Example of usage:<br>
 * <pre>
 * ExecuteRequestBuilder builder = new ExecuteRequestBuilder("someRobotUrl");
 *
 * //Use the builder to create two input objects:
 * RQLObjectBuilder objectBuilder1 = builder.createInputObject("objectName");
 * objectBuilder1.addAttribute("attribute1", "value");
 * objectBuilder1.addNumericAttribute("attribute2", 3.14d);
 *
 * RQLObjectBuilder objectBuilder2 = builder.createInputObject("anotherObjectName");
 * objectBuilder2.addAttribute("recordId", someJdbcRecord.getId());
 *
 * ExecuteRequest request = builder.toExecuteRequest();
 * </pre>
 *
 * @see RQLObjectBuilder
 */
public class ExecuteRequestBuilder {

    /**
     * A null robot URL is allowed while building, but toExecuteRequest() rejects it.
     */
    private String _robotURL;
    private RobotLibrary _robotLibrary;
    /**
     * Input objects are kept as editable builders and only turned into RQLObjects when the request
     * is built.
     */
    private List/*<RQLObjectBuilder>*/ _objectBuilders;
    private List/*<Environment>*/ _environments;
    private String _username;
    private String _password;
    private String _project;
    private String _executionId;

    /**
     * Creates a new ExecuteRequestBuilder for the given robot URL.
     * @param robotURL the URL of the robot
     */
    public ExecuteRequestBuilder(String robotURL) {
        _objectBuilders = new ArrayList();
        _environments = new ArrayList();
        _robotURL = robotURL;
    }

    /**
     * Creates a new ExecuteRequestBuilder with no relevant fields set. The
     * fields of this class have to be set using the setters, e.g.:<br>
     * - setRobotURL(String)<br>
     * - setRobotLibrary(RobotLibrary)<br>
     * - addEnvironment(Environment)<br>
     * - setUsername(String)<br>
     * - setPassword(String)<br>
     * - setProject(String)<br>
     * - setExecutionId(String)<br>
     */
    public ExecuteRequestBuilder() {
        _objectBuilders = new ArrayList();
        _environments = new ArrayList();
    }

    /**
     * Creates a new ExecuteRequestBuilder with all fields set to the fields
     * of the given ExecuteRequest.
     *
     * @param request The ExecuteRequest with which fields all fields should
     * be set.
     */
    public ExecuteRequestBuilder(ExecuteRequest request) {
        this();
        _robotURL = request.getRobotURL();
        _robotLibrary = request.getRobotLibrary();
        _username = request.getUsername();
        _password = request.getPassword();
        _project = request.getProjectName();
        _executionId = request.getExecutionId();

        // Input-object environments are split into one builder per object, so they can be edited
        // here; every other environment is kept as it is.
        if (request.getEnvironments() != null) {
            for (Iterator itr = request.getEnvironments().iterator();
                    itr.hasNext();) {
                Environment env = (Environment) itr.next();
                // Several input-object environments in the source request end up merged into one
                // when the request is rebuilt.
                if (env instanceof InputObjectEnvironment) {
                    for (Iterator inputs = ((InputObjectEnvironment) env)
                            .getInputObjects().iterator(); inputs.hasNext();) {
                        RQLObject input = (RQLObject) inputs.next();
                        createInputObject(input);
                    }
                } else {
                    addEnvironment(env);
                }
            }
        }
    }

    /**
     * Clears this ExecuteRequestBuilder, except it doesn't change
     * username, password, project and execution id.
     */
    public void clear() {
        // Username, password, project and execution id survive this, so the builder can be reused
        // for another robot with the same credentials.
        _robotURL = null;
        _robotLibrary = null;
        clearInputObjects();
        clearEnvironments();
    }

    /**
     * Clears all input objects (leaves the environments and other attributes unchanged)
     */
    public void clearInputObjects() {
        _objectBuilders.clear();
    }

    /**
     * Clears all environments (leaves the input objects and other attributes unchanged)
     */
    public void clearEnvironments() {
        _environments.clear();
    }

    /**
     * @return the robot library
     */
    public RobotLibrary getRobotLibrary() {
        return _robotLibrary;
    }

    /**
     * @param robotLibrary the robot library to set
     */
    public void setRobotLibrary(RobotLibrary robotLibrary) {
        _robotLibrary = robotLibrary;
    }

    /**
     * @return the URL of the robot
     */
    public String getRobotURL() {
        return _robotURL;
    }

    /**
     * @param robotURL the URL of the robot
     */
    public void setRobotURL(String robotURL) {
        _robotURL = robotURL;
    }

    /**
     * @param executionId the executionId to set
     */
    public void setExecutionId(String executionId) {
        this._executionId = executionId;
    }

    /**
     * Creates a new {@link RQLObjectBuilder} of a new RQLObject. The new
     * RQLObject will be added to the resulting ExecuteRequest with
     * {@link #toExecuteRequest()}.
     *
     * @param name the name the new object should have.
     *
     * @return An RQLObjectBuilder which can be used to build the new
     * RQLObject.
     */
    public RQLObjectBuilder createInputObject(String name) {
        RQLObjectBuilder objectBuilder = new RQLObjectBuilder(name);
        _objectBuilders.add(objectBuilder);
        return objectBuilder;
    }

    /**
     * Creates a new RQLObjectBuilder based on the given prototype.
     * @param prototype the object to build from
     * @return an RQLObjectBuilder based on the given prototype
     */
    public RQLObjectBuilder createInputObject(RQLObject prototype) {
        RQLObjectBuilder objectBuilder = new RQLObjectBuilder(prototype);
        _objectBuilders.add(objectBuilder);
        return objectBuilder;
    }

    /**
     * Adds the given environment to the ExecuteRequest that will be built by
     * calling {@link #toExecuteRequest()}.
     * @param environment an environment to add to the request
     */
    public void addEnvironment(Environment environment) {
        // Null is rejected here so the environment list never holds null entries.
        if (environment == null) {
            throw new NullPointerException();
        }
        _environments.add(environment);
    }

    /**
     * Returns the ExecuteRequest represented by this builder.
     * @return an ExecuteRequest
     * @throws IllegalStateException if a RobotURL hasn't been set.
     */
    public ExecuteRequest toExecuteRequest() {
        if (_robotURL == null) {
            throw new IllegalStateException("You must specify a robot URL.");
        }
        // Input objects reach the request only through getEnvironments(); each call builds them
        // again from the current builders.
        return new ExecuteRequest(_username, _password, _robotURL,
                _robotLibrary, getEnvironments(), _project, _executionId);
    }

    /**
     * Returns the shared empty constant when there are no builders; otherwise the objects keep the
     * order in which they were created.
     */
    private RQLObjects getInputObjects() {
        if (_objectBuilders.isEmpty()) {
            return RQLRequestFactory.EMPTY_RQL_OBJECTS;
        }

        List inputObjects = new ArrayList(_objectBuilders.size());

        for (int i = 0; i < _objectBuilders.size(); i++) {
            inputObjects.add(((RQLObjectBuilder) _objectBuilders.get(i))
                    .toRQLObject());
        }

        return new RQLObjects(inputObjects);
    }

    private Environments getEnvironments() {
        // With no input objects, no input-object environment is added at all.
        if (_objectBuilders.isEmpty()) {
            return new Environments(_environments);
        }
        List environments = new ArrayList(_environments);
        // The input-object environment always comes after all explicitly added environments.
        environments.add(new InputObjectEnvironment(getInputObjects()));
        return new Environments(environments);
    }

    /**
     * Gets the username
     * @return the username
     */
    public String getUsername() {
        return _username;
    }

    /**
     * Sets the username to use when authenticating
     * @param username the username to use when authenticating
     */
    public void setUsername(String username) {
        _username = username;
    }

    /**
     * Gets the password
     * @return the password
     */
    public String getPassword() {
        return _password;
    }

    /**
     * Sets the password to use when authenticating
     * @param password the password to use when authenticating
     */
    public void setPassword(String password) {
        _password = password;
    }

    /**
     * Gets the project name
     * @return the project name
     */
    public String getProject() {
        return _project;
    }

    /**
     * Sets the project name
     * @param project the project name
     */
    public void setProject(String project) {
        _project = project;
    }

    /**
     * @return The executionId
     */
    public String getExecutionId() {
        return _executionId;
    }

}
