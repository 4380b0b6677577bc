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
 * Helper class for building execute requests.
 * 
 * <h4>Example</h4>
 * 
 * <pre>
 * <code>
 * ExecuteRequestBuilder builder = new ExecuteRequestBuilder();
 * builder.setRobotURL("file:/tmp/test.robot");
 * ExecuteRequest request = builder.toExecuteRequest();
 * </code>
 * </pre>
 * 
 */
public class ExecuteRequestBuilder
{
	/**
	 * <p>
	 * The RL robot URL that the request builder will use to create execute
	 * requests.
	 * </p>
	 */
	private String _robotURL;

	/**
	 * <p>
	 * The robot library to add to the construction of the execute command.
	 * </p>
	 */
	private RobotLibrary _robotLibrary;

	/**
	 * <p>
	 * Builders for the input objects passed in to the robot.
	 * </p>
	 */
	private List<RQLObjectBuilder> _objectBuilders = new ArrayList<>();
	
	/**
	 * <p>
	 * Holds the environments that have been set.
	 * </p>
	 */
	private List<Environment> _environments = new ArrayList<>();
	
	/**
	 * Holds the username
	 */
	private String _username;

	/**
	 * Holds the password
	 */
	private String _password;

	/**
	 * Holds the project
	 */
	private String _project;
	
	/**
	 * Passed to the ExecuteRequest unchanged; null when none is set.
	 */
	private String _executionId;

	/**
	 * <p>
	 * Creates a builder for the given robot URL.
	 * </p>
	 * 
	 * @param robotURL
	 * <p>
	 * The URL of the robot to execute
	 * </p>
	 */
	public ExecuteRequestBuilder(String robotURL)
	{
		_robotURL = robotURL;
	}
	
	/**
	 * Version of the constructor that doesn't take in a robotURL.
	 */
	public ExecuteRequestBuilder() {
		
	}
	
	/**
	 * @param request
	 * <p>
	 * The execute request whose contents are copied into the builder
	 * </p>
	 */
	public ExecuteRequestBuilder(ExecuteRequest request) {
		_robotURL = request.getRobotURL();
		_robotLibrary = request.getRobotLibrary();
		_username = request.getUsername();
		_password = request.getPassword();
		_project = request.getProjectName();
		_executionId = request.getExecutionId();

		// Input objects are pulled out of every InputObjectEnvironment into builders, and all
		// other environments keep their order. toExecuteRequest later appends the inputs last, as
		// one InputObjectEnvironment. For example, [A, inputs(x, y), B] comes back as [A, B,
		// inputs(x, y)].
		if (request.getEnvironments() != null) {
			Iterator itr = request.getEnvironments().iterator();

			while (itr.hasNext()) {
				Environment env = (Environment) itr.next();
				if (env instanceof InputObjectEnvironment) {
					Iterator inputs = ((InputObjectEnvironment) env).getInputObjects().iterator();
					while (inputs.hasNext()) {
						RQLObject input = (RQLObject) inputs.next();
						createInputObject(input);
					}
				}
				else {
					addEnvironment(env);
				}
			}
		}
	}

	/**
	 * <p>
	 * Clears the robot URL, robot library, input objects and environments of
	 * the builder.
	 * </p>
	 */
	public void clear()
	{
		// Username, password, project and execution id are left as they are.
		_robotURL = null;
		_robotLibrary = null;
		clearInputObjects();
		clearEnvironments();
	}

	/**
	 * <p>
	 * Clears the input objects associated with the builder.
	 * </p>
	 */
	public void clearInputObjects()
	{
		_objectBuilders.clear();
	}

	/**
	 * <p>
	 * Clears the environments associated with the builder.
	 * </p>
	 */
	public void clearEnvironments()
	{
		_environments.clear();
	}

	/**
	 * <p>
	 * Returns the RobotLibrary added to the execute request.
	 * </p>
	 *
	 * @return
	 * <p>
	 * the RobotLibrary added to the execute request.
	 * </p>
	 */
	public RobotLibrary getRobotLibrary()
	{
		return _robotLibrary;
	}

	/**
	 * <p>
	 * Sets the RobotLibrary to add to the execute command.
	 * </p>
	 *
	 * @param robotLibrary
	 * <p>
	 * The library to add to the execute command
	 * </p>
	 */
	public void setRobotLibrary(RobotLibrary robotLibrary)
	{
		_robotLibrary = robotLibrary;
	}

	/**
	 * <p>
	 * Returns the RL robot URL that the request builder will use to create execute
	 * requests.
	 * </p>
	 * @return
	 * <p>
	 * The URL of the robot to execute
	 * </p>
	 */
	public String getRobotURL()
	{
		return _robotURL;

	}

	/**
	 * <p>
	 * Sets the RL robot URL that the request builder will use to create execute
	 * requests.
	 * </p>
	 * 
	 * @param robotURL
	 * <p>
	 * The URL of the robot to execute
	 * </p>
	 */
	public void setRobotURL(String robotURL)
	{
		_robotURL = robotURL;
	}

	/**
	 * Sets the execution ID
	 *
	 * @param executionId
	 */
	public void setExecutionId(String executionId) {
		_executionId = executionId;
	}

	/**
	 * <p>
	 * Creates an input object builder for the given variable name.
	 * <ol>
	 * <li>Creates a new input object builder for the given variable name and
	 * returns it.</li>
	 * </ol>
	 * </p>
	 * 
	 * @param variableName
	 * <p>
	 * the variable name of the object to create.
	 * </p>
	 */
	public RQLObjectBuilder createInputObject(String variableName)
	{
		final RQLObjectBuilder objectBuilder = new RQLObjectBuilder(variableName);
		_objectBuilders.add(objectBuilder);
		return objectBuilder;
	}

	/**
	 * <p>
	 * Creates an input object builder for the given prototype.
	 * <ol>
	 * <li>Creates a new input object builder initialized from the given
	 * prototype and returns it.</li>
	 * </ol>
	 * </p>
	 *
	 * @param prototype
	 * <p>
	 * The RQLObject to use as a prototype
	 * </p>
	 */
	public RQLObjectBuilder createInputObject(RQLObject prototype)
	{
		// The prototype keeps its name. Its attributes are copied into the new builder's own map,
		// so later setAttribute calls change only the builder.
		final RQLObjectBuilder objectBuilder = new RQLObjectBuilder(prototype);
		_objectBuilders.add(objectBuilder);
		return objectBuilder;
	}
	
	/**
	 * <p>
	 * Adds an environment to the list of environments.
	 * </p>
	 * 
	 * @param environment
	 * <p>
	 * The environment to add; must not be null.
	 * </p>
	 */
	public void addEnvironment(Environment environment)
	{
		// Nulls are rejected here, when added, rather than later when the request is built.
		if (environment == null) { 
			throw new NullPointerException(); 
		}
		
		_environments.add(environment);
	}

	/**
	 * <p>
	 * Returns an execute request for the contents of this builder.
	 * <ol>
	 * <li>Returns a execute request for the contents of this builder</li>
	 * </ol>
	 * </p>
	 * 
	 * @return
	 * <p>
	 * An execute request for the contents of this builder.
	 * <p>
	 */
	public ExecuteRequest toExecuteRequest()
	{
		// Only the robot URL is required. Library, credentials, project and execution id may be
		// null.
		if (_robotURL == null)
		{
			throw new IllegalStateException("You must specify a robot URL.");
		}
		// Input objects travel only inside the environments, not as a separate argument.
		return new ExecuteRequest(_username, _password, _robotURL, _robotLibrary, getEnvironments(), _project, _executionId);
	}

	/**
	 * <p>
	 * Returns the input objects added to the execute request.
	 * </p>
	 * 
	 * @return
	 * <p>
	 * the RL input objects to pass on the execute request.
	 * </p>
	 */
	private RQLObjects getInputObjects()
	{
		// The empty case returns the shared constant. Otherwise each builder is converted at call
		// time, so every request gets its own snapshot.
		if (_objectBuilders.isEmpty())
		{
			return RQLRequestFactory.EMPTY_RQL_OBJECTS;
		}
		List<RQLObject> inputObjects = new ArrayList<>(_objectBuilders.size());
		for (int i = 0; i < _objectBuilders.size(); i++)
		{
			inputObjects.add(_objectBuilders.get(i).toRQLObject());
		}
		return new RQLObjects(inputObjects);
	}
	
	/**
	 * <p>
	 * Returns environments, including input objects added to the list of environments.
	 * </p>
	 * 
	 * @return
	 * <p>
	 * the RL environments to pass on the execute request.
	 * </p>
	 */
	private Environments getEnvironments() {
		// With no input objects, no InputObjectEnvironment is added.
		if (_objectBuilders.isEmpty())
		{
			return new Environments(_environments);
		}
		
		// A copy is extended, so the builder's own list never gains the input-object environment
		// and repeated calls do not add it twice.
		List<Environment> environments = new ArrayList<>(_environments);
		environments.add(new InputObjectEnvironment(getInputObjects()));
		
		return new Environments(environments);
	}

	/**
	 * Returns the username.
	 *
	 * @return
	 * <p>
	 * The username
	 * </p>
	 */
	public String getUsername() {
		return _username;
	}

	/**
	 * Sets the username.
	 *
	 * @param username
	 * <p>
	 * The username
	 * </p>
	 */
	public void setUsername(String username) {
		_username = username;
	}

	/**
	 * Returns the password.
	 *
	 * @return
	 * <p>
	 * The password
	 * </p>
	 */
	public String getPassword() {
		return _password;
	}

	/**
	 * Sets the password.
	 *
	 * @param password
	 * <p>
	 * The password
	 * </p>
	 */
	public void setPassword(String password) {
		_password = password;
	}

	/**
	 * Returns the project.
	 *
	 * @return
	 * <p>
	 *     The project containing the robot
	 * </p>
	 */
	public String getProject() {
		return _project;
	}

	/**
	 * @param project
	 * <p>
	 *     The project containing the robot
	 * </p>
	 */
	public void setProject(String project) {
		_project = project;
	}
	
	/**
	 * <p>
	 * Returns the executionId associated with this robot execution.
	 * </p>
	 *
	 * @return
	 * <p>
	 * The executionId associated with this robot, or null if none is set.
	 * </p>
	 */
	public String getExecutionId() {
		return _executionId;
	}
}
