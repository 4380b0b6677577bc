/*
 * Holds the shared state of a robot request (robot URL, library, project and a list of
 * input-variable builders) for subclasses that define how execution runs. Input variables added
 * here are turned into one RQLObjects value by getInputObjects when a subclass builds its request.
 * setRobotLibrary and setProject return this for chaining, but setRobotURL does not.
 */
package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.rql.construct.RQLObject;
import com.torvelia.robosuite.api.java.rql.construct.RQLObjects;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequestFactory;
import com.torvelia.robosuite.api.java.rql.construct.RobotLibrary;
import com.torvelia.robosuite.api.java.rql.engine.hotstandby.RobotResponseHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractRequest {

	protected String _robotURL;
	protected RobotLibrary _robotLibrary;
	/**
	 * Keeps insertion order and does not check names, so adding "x" twice yields two objects named
	 * "x".
	 */
	protected List<RQLObjectBuilder> _objectBuilders = new ArrayList<>();
	protected String _project;

	public abstract RQLResult execute() throws RQLException;

	public abstract void execute(RobotResponseHandler responseHandler) throws RQLException;

	public abstract void setStopRobotOnApiException(boolean stopRobotOnApiException);


	public RobotLibrary getRobotLibrary() {
		return _robotLibrary;
	}

	public AbstractRequest setRobotLibrary(RobotLibrary robotLibrary) {
		_robotLibrary = robotLibrary;
		return this;
	}

	public String getRobotURL() {
		return _robotURL;
	}

	public void setRobotURL(String robotURL) {
		_robotURL = robotURL;
	}

	/**
	 * The builder stays in the list, so attributes set on it after this call still reach
	 * getInputObjects.
	 */
	public RQLObjectBuilder createInputVariable(String varName) {
		final RQLObjectBuilder objectBuilder = new RQLObjectBuilder(varName);
		_objectBuilders.add(objectBuilder);
		return objectBuilder;
	}

	public void createInputVariable(String varName, RQLObject objectToAdd) {
		final RQLObjectBuilder objectBuilder = new RQLObjectBuilder(objectToAdd);
		// Replaces the prototype's name; a null varName throws NullPointerException before
		// anything is added.
		objectBuilder.setName(varName);
		_objectBuilders.add(objectBuilder);
	}

	public String getProject() {
		return _project;
	}

	public AbstractRequest setProject(String project) {
		_project = project;
		return this;
	}

	protected RQLObjects getInputObjects() {
		// With no builders, the shared empty constant is returned instead of a new empty list.
		if (_objectBuilders.isEmpty()) {
			return RQLRequestFactory.EMPTY_RQL_OBJECTS;
		}

		List<RQLObject> inputObjects = new ArrayList<>(_objectBuilders.size());
		for (RQLObjectBuilder objectBuilder : _objectBuilders) {
			// Every builder is converted again on each call, so later builder edits show in the
			// next result.
			inputObjects.add(objectBuilder.toRQLObject());
		}

		return new RQLObjects(inputObjects);
	}

}
