package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.rql.construct.ExecuteRequest;
import com.torvelia.robosuite.api.java.rql.construct.PingRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLObject;
import com.torvelia.robosuite.api.java.rql.construct.RQLObjects;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.StopRequest;
import com.torvelia.robosuite.api.java.rql.engine.DefaultRQLHandler;
import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.RQLHandler;
import com.torvelia.robosuite.api.java.rql.engine.remote.RemoteRQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.remote.socket.SocketBasedObjectRQLProtocol;

import java.util.List;

/**
 * A convenience class that executes robots. The RobotExecutor is set up using a
 * {@link RQLEngine} and a {@link RQLHandler}. The former is responsible for
 * sending requests and returning their responses. The latter is passed to the
 * engine along with every request to handle the responses.
 * 
 */
public final class RobotExecutor {

	/**
	 * Convenience method to get a RobotExecutor using the default
	 * {@link RQLEngine} and a {@link DefaultRQLHandler}.
	 * 
	 * @return a default RobotExecutor instance
	 */
	public static RobotExecutor getRobotExecutor() {
		// Each call creates a new DefaultRQLHandler. The engine comes from
		// DefaultRQLEngine.getRQLEngine().
		return new RobotExecutor(DefaultRQLEngine.getRQLEngine(),
				new DefaultRQLHandler());
	}

	/**
	 * Convenience method to get a {@link RobotExecutor} with the specified
	 * {@link RQLEngine} and a {@link DefaultRQLHandler}. The {@link RQLEngine} is
	 * responsible for sending the request and returning its responses.
	 * 
	 * @param engine the engine the RobotExecutor should use
	 * @return a RobotExecutor instance with the specified RQLEngine
	 */
	public static RobotExecutor getRobotExecutor(RQLEngine engine) {
		return new RobotExecutor(engine,
				new DefaultRQLHandler());
	}

	/**
	 * Convenience method to get a RobotExecutor.
	 * 
	 * <p>
	 * The {@link RobotExecutor} returned by this method uses a
	 * {@link SocketBasedObjectRQLProtocol} to send objects over the wire to
	 * RoboSuiteServer
	 * </p>
	 * 
	 * @param host the host to connect to
	 * @param port the port to connect to
	 * @return a RobotExecutor instance using a remote RQLEngine
	 */
	public static RobotExecutor getRobotExecutor(String host, int port) {
		// Builds a new RemoteRQLEngine over a socket-based protocol on every call, so executors
		// made here share no engine.
		return new RobotExecutor(
				new RemoteRQLEngine(new SocketBasedObjectRQLProtocol(host, port)),
				new DefaultRQLHandler());
	}

	/**
	 * Convenience method to get a RobotExecutor with the default
	 * {@link RQLEngine} and the specified {@link RQLHandler}.
	 * 
	 * @param handler the RQLHandler responsible for handling the responses
	 * @return A RobotExecutor instance using the specified RQLHandler
	 */
	public static RobotExecutor getRobotExecutor(RQLHandler handler) {
		return new RobotExecutor(DefaultRQLEngine.getRQLEngine(),
				handler);
	}

	/**
	 * Convenience method to get a RobotExecutor with the specified
	 * {@link RQLEngine} and {@link RQLHandler}.
	 * 
	 * @param engine  the engine the RobotExecutor should use
	 * @param handler the RQLHandler responsible for handling the responses
	 * @return a RobotExecutor instance with the specified RQLEngine and
	 *         RQLHandler
	 */
	public static RobotExecutor getRobotExecutor(RQLEngine engine, RQLHandler handler) {
		return new RobotExecutor(engine, handler);
	}

	/**
	 * Convenience method to get a RobotExecutor with the specified
	 * {@link RQLEngine} and {@link RQLHandler}.
	 * 
	 * @param engine  the engine the RobotExecutor should use
	 * @param handler the RQLHandler that receives the responses from the given
	 *                request
	 * @return a RobotExecutor instance with the specified RQLEngine and
	 *         RQLHandler
	 */
	public static RobotExecutor getRobotExecuter(RQLEngine engine, RQLHandler handler) {
		// Behaves the same as getRobotExecutor(engine, handler).
		return new RobotExecutor(engine, handler);
	}

	private final RQLEngine _engine;
	private final RQLHandler _handler;

	/**
	 * Neither argument is null-checked. A null engine only fails at the first request.
	 */
	private RobotExecutor(final RQLEngine engine, final RQLHandler handler) {
		_engine = engine;
		_handler = handler;
	}

	/**
	 * All execute, stop and ping variants build an RQLRequest and go through request(), so they
	 * share its result handling.
	 */
	public RQLResult execute(String robotUrl, RQLObjects inputObjects) throws RQLException {
		final RQLRequest rqlRequest = new ExecuteRequest(robotUrl, inputObjects);
		return request(rqlRequest);
	}

	public RQLResult execute(String robotUrl, RQLObject inputObject) throws RQLException {
		final RQLRequest rqlRequest = new ExecuteRequest(robotUrl, new RQLObjects(inputObject));
		return request(rqlRequest);
	}

	public RQLResult execute(String robotUrl) throws RQLException {
		final RQLRequest rqlRequest = new ExecuteRequest(robotUrl);
		return request(rqlRequest);
	}

	public RQLResult execute(ExecuteRequestBuilder executeRequestBuilder) throws RQLException {
		final RQLRequest rqlRequest = executeRequestBuilder.toExecuteRequest();
		return request(rqlRequest);
	}

	public RQLResult stop(String executeId) throws RQLException {
		final RQLRequest rqlRequest = new StopRequest(executeId);
		return request(rqlRequest);
	}

	/**
	 * Passes null for the two leading StopRequest arguments and adds the given credentials.
	 */
	public RQLResult stop(String executeId, final String username, final String password) throws RQLException {
		final RQLRequest rqlRequest = new StopRequest(null, null, executeId, username, password);
		return request(rqlRequest);
	}

	public RQLResult ping() throws RQLException {
		final RQLRequest rqlRequest = new PingRequest();
		return request(rqlRequest);
	}

	/**
	 * The same handler serves every request of this executor. RQLResult rejects a null list or any
	 * non-RQLResponse entry, and those errors escape as unchecked exceptions rather than
	 * RQLException.
	 */
	public RQLResult request(RQLRequest request) throws RQLException {
		final List responses = _engine.request(request, _handler);
		return new RQLResult(request, responses);
	}

	public RQLEngine getRQLEngine() {
		return _engine;
	}

	public RQLHandler getRQLHandler() {
		return _handler;
	}

}
