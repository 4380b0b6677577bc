/*
 * Runs a robot through a queue-backed runner, either blocking until it finishes or streaming its
 * events to a caller's handler. The blocking execute() builds an anonymous handler that gathers
 * responses into a list, while a semaphore with no permits holds the calling thread until
 * robotDone or handleError releases it. Priority, polling interval, timeout, stop flag, input
 * objects and object builders are handed to a new QueuedRequestRunner in createRunner, so they
 * must be set before execute is called. Only repository robot libraries are accepted, and an
 * optional OAuth input builder contributes user and application names instead of attributes.
 */
package com.torvelia.robosuite.api.java.rest;

import com.torvelia.robosuite.api.java.repository.construct.RoboServer;
import com.torvelia.robosuite.api.java.rql.AbstractRequest;
import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.RQLObjectBuilder;
import com.torvelia.robosuite.api.java.rql.RQLResult;
import com.torvelia.robosuite.api.java.rql.construct.Attribute;
import com.torvelia.robosuite.api.java.rql.construct.Binary;
import com.torvelia.robosuite.api.java.rql.construct.ExecuteRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.rql.construct.RepositoryRobotLibrary;
import com.torvelia.robosuite.api.java.rql.construct.RobotErrorResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotLibrary;
import com.torvelia.robosuite.api.java.rql.construct.RobotMessageResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotOutputObjectResponse;
import com.torvelia.robosuite.api.java.rql.construct.ServerErrorResponse;
import com.torvelia.robosuite.api.java.rql.engine.hotstandby.RobotDoneEvent;
import com.torvelia.robosuite.api.java.rql.engine.hotstandby.RobotResponseHandler;
import com.torvelia.robosuite.api.java.rql.engine.hotstandby.Stoppable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public class QueuedRequest extends AbstractRequest {

	protected static final int DEFAULT_POLLING_INTERVAL = 1000;

	private static final long DEFAULT_TIMEOUT = 600L;

	private static final Priority DEFAULT_PRIORITY = Priority.MEDIUM;

	protected int _pollingIntervalMillis;

	protected Priority _priority;

	protected long _timeout;

	/**
	 * Passed to the runner as its stop-on-error flag; setStopRobotOnApiException is the only way
	 * to turn it off.
	 */
	protected boolean _stopOnError = true;

	/**
	 * No robot library is set here; setRobotLibrary must be called before execute, because
	 * createRunner casts the stored library to RepositoryRobotLibrary.
	 */
	public QueuedRequest(String robotURL) {
		super();
		_priority = DEFAULT_PRIORITY;
		_robotURL =  robotURL;
		_pollingIntervalMillis = DEFAULT_POLLING_INTERVAL;
		_timeout = DEFAULT_TIMEOUT;
	}

	/**
	 * @return 1000 by default
	 */
	public int getPollingIntervalMillis() {
		return _pollingIntervalMillis;
	}

	/**
	 * @param timeInMillis Sets the number of milliseconds between polls
	 */
	public void setPollingIntervalMillis(int timeInMillis) {
		_pollingIntervalMillis = timeInMillis;
	}

	@Override
	public AbstractRequest setRobotLibrary(RobotLibrary robotLibrary) {
		// The project name is taken from the library before the base class stores it; any other
		// library type throws before super is reached, so neither the project nor the stored
		// library changes.
		if (robotLibrary instanceof RepositoryRobotLibrary) {
			_project = ((RepositoryRobotLibrary) robotLibrary).getProjectName();
		} else {
			throw new IllegalArgumentException("Queued requests can only use a RepositoryRobotLibrary");
		}
		return super.setRobotLibrary(robotLibrary);
	}

	/**
	 * {@inheritDoc}
	 * This implementation polls the execute service for status and returns an
	 * RQLResult object containing the results.
	 */
	@Override
	public RQLResult execute() throws RQLException {
		// Starts with zero permits, so acquire below blocks until one of the two handler callbacks
		// releases a permit.
		final Semaphore semaphore = new Semaphore(0);
		// These lists are filled from the runner's callbacks; because each release happens after
		// the additions that precede it, the waiting thread sees those entries once acquire
		// returns.
		final List<RQLResponse> responses = new ArrayList<>();
		final List<RQLException> exceptions = new ArrayList<>();
		RobotResponseHandler robotResponseHandler = new RobotResponseHandler() {
			@Override
			public void requestSent(RoboServer server, ExecuteRequest request) {
			}

			@Override
			public void requestAccepted(String eventId) {
			}

			@Override
			public void robotStarted(Stoppable requestHandler) {

			}

			@Override
			public void robotDone(RobotDoneEvent reason) {
				// A normal finish releases the waiting thread without recording an exception, so
				// execute returns whatever responses were collected.
				semaphore.release();
			}

			@Override
			public void handleReturnedValue(RobotOutputObjectResponse object, Stoppable requestHandler) {
				// Returned values, robot errors, log messages and server errors all land in one
				// list in arrival order, which becomes the result's response list.
				responses.add(object);
			}

			@Override
			public void handleRobotError(RobotErrorResponse error, Stoppable requestHandler) {
				responses.add(error);
			}

			@Override
			public void handleWriteLog(RobotMessageResponse message,Stoppable requestHandler) {
				responses.add(message);
			}

			@Override
			public void handleServerError(ServerErrorResponse error, Stoppable requestHandler) {
				responses.add(error);
			}

			@Override
			public void handleError(RQLException e, Stoppable requestHandler) {
				// The exception is recorded before the release so that the woken thread finds it
				// when it checks the list.
				exceptions.add(e);
				semaphore.release();
			}
		};
		QueuedRequestRunner queuedRequestRunner = createRunner(robotResponseHandler);
		queuedRequestRunner.start();
		try {
			// One release is enough to wake this thread; if both handleError and robotDone fire,
			// the second permit is simply left on the semaphore.
			semaphore.acquire();
			if (!exceptions.isEmpty()) {
				// Only the first recorded exception is thrown; later ones stay in the list and are
				// not reported.
				throw exceptions.stream().findFirst().get();
			}
		} catch (InterruptedException e) {
			// An interrupt during the wait is rethrown as an RQLException with the interrupt as
			// its cause.
			throw new RQLException("interrupted while waiting for robot to finish", e);
		}
		// return the execute responses we got back from the handler
		// along with the original request
		return new RQLResult(queuedRequestRunner.toExecuteRequest(), responses);
	}

	@Override
	public void execute(RobotResponseHandler handler) throws RQLException {
		// Returns as soon as the runner is started; all progress, results and errors reach the
		// caller only through the given handler.
		final QueuedRequestRunner queuedRequest = createRunner(handler);
		queuedRequest.start();
	}

	/**
	 * Passing true to this method instructs the runner to stop the robot if
	 * an exception is thrown as part of this request handling.
	 * @param stop should the robot be stopped
	 */
	@Override
	public void setStopRobotOnApiException(boolean stop) {
		this._stopOnError = stop;
	}

	private QueuedRequestRunner createRunner(RobotResponseHandler robotResponseHandler) {
		// Each call builds a fresh runner from the current field values, so changing priority,
		// interval, timeout or stop flag after execute does not alter the values given to a runner
		// already created.
		final QueuedRequestRunner queuedRequestRunner = new QueuedRequestRunner((RepositoryRobotLibrary) _robotLibrary, _priority, _robotURL, _objectBuilders, _pollingIntervalMillis, robotResponseHandler, getInputObjects(), _timeout, _stopOnError);
		return queuedRequestRunner;
	}

	public Priority getPriority() {
		return _priority;
	}

	public void setPriority(Priority priority) {
		_priority = priority;
	}

	public long getTimeout() {
		return _timeout;
	}

	/**
	 * Sets how long the runner waits for the robot to complete
	 * execution. The default is 600.
	 * @param timeout the time to wait
	 */
	public void setTimeout(long timeout) {
		_timeout = timeout;
	}

	public void createOAuthInputVariable(String variableName, String userName, String applicationName) {
		// Adds an input whose value is an OAuth descriptor rather than ordinary attributes; it is
		// sent along with the other builders when the runner is created.
		_objectBuilders.add(new OAuthRQLObjectBuilder(variableName, userName, applicationName));
	}

	/**
	 * Represents an input object that carries only a user name and application name for an OAuth
	 * token, exposed through getOAuthJSON with the type OAUTH.
	 */
	private static class OAuthRQLObjectBuilder extends RQLObjectBuilder {

		private static final String NO_SETTING_ATTRIBUTE_RUNTIME_ERROR = "Setting attributes on a OAuth RQL object is not possible";

		private final String _userName;

		private final String _applicationName;

		/**
		 * Create a new RQLObjectBuilder representing an instance of the
		 * class with the specified name when created.
		 *
		 * @param name the name to give the object when it is passed as an input
		 * @param userName the user name to create the OAuth token
		 * @param applicationName the name of the application to use to create the OAuth token
		 */
		private OAuthRQLObjectBuilder(String name, String userName, String applicationName) {
			super(name);
			_userName = userName;
			_applicationName = applicationName;
		}

		@Override
		public RQLObjectBuilder setAttribute(String attributeName, Object attributeValue) {
			// Every attribute mutator, including clearAttributes, throws, so this builder can
			// never carry attributes beside its OAuth data.
			throw new RuntimeException(NO_SETTING_ATTRIBUTE_RUNTIME_ERROR);
		}

		@Override
		public RQLObjectBuilder setAttribute(String attributeName, String attributeValue) {
			throw new RuntimeException(NO_SETTING_ATTRIBUTE_RUNTIME_ERROR);
		}

		@Override
		public RQLObjectBuilder setAttribute(String attributeName, long attributeValue) {
			throw new RuntimeException(NO_SETTING_ATTRIBUTE_RUNTIME_ERROR);
		}

		@Override
		public RQLObjectBuilder setAttribute(String attributeName, boolean attributeValue) {
			throw new RuntimeException(NO_SETTING_ATTRIBUTE_RUNTIME_ERROR);
		}

		@Override
		public RQLObjectBuilder setAttribute(String attributeName, char attributeValue) {
			throw new RuntimeException(NO_SETTING_ATTRIBUTE_RUNTIME_ERROR);
		}

		@Override
		public RQLObjectBuilder setAttribute(String attributeName, double attributeValue) {
			throw new RuntimeException(NO_SETTING_ATTRIBUTE_RUNTIME_ERROR);
		}

		@Override
		public RQLObjectBuilder setAttribute(String attributeName, Date attributeValue) {
			throw new RuntimeException(NO_SETTING_ATTRIBUTE_RUNTIME_ERROR);
		}

		@Override
		public RQLObjectBuilder setAttribute(String attributeName, Binary attributeValue) {
			throw new RuntimeException(NO_SETTING_ATTRIBUTE_RUNTIME_ERROR);
		}

		@Override
		public RQLObjectBuilder setAttribute(String attributeName, byte[] attributeValue) {
			throw new RuntimeException(NO_SETTING_ATTRIBUTE_RUNTIME_ERROR);
		}

		@Override
		public RQLObjectBuilder setAttribute(Attribute attribute) {
			throw new RuntimeException(NO_SETTING_ATTRIBUTE_RUNTIME_ERROR);
		}

		@Override
		public RQLObjectBuilder setAttributes(Map<String, Attribute> attributes) {
			throw new RuntimeException(NO_SETTING_ATTRIBUTE_RUNTIME_ERROR);
		}

		@Override
		public void clearAttributes() {
			throw new RuntimeException(NO_SETTING_ATTRIBUTE_RUNTIME_ERROR);
		}

		@Override
		protected String getType() {
			return "OAUTH";
		}

		@Override
		protected JSONObject getOAuthJSON() {
			// For example, createOAuthInputVariable("token", "u", "app") yields a builder whose
			// JSON here is {"userName":"u","applicationName":"app"}.
			final JSONObject oauth = new JSONObject();
			oauth.put("userName", _userName);
			oauth.put("applicationName", _applicationName);
			return oauth;
		}

	}

	/**
	 * Declared from lowest to highest, so ordinals run from 0 for MINIMUM to 4 for MAXIMUM;
	 * requests default to MEDIUM.
	 */
	public static enum Priority {

		MINIMUM,

		LOW,

		MEDIUM,

		HIGH,

		MAXIMUM;
	}

}
