/*
 * Sends RQL requests through an RQLEngine paired with an RQLHandler and wraps the responses in an
 * RQLResult. The static factories choose that pair. They default to
 * DefaultRQLEngine.getRQLEngine() and a new DefaultRQLHandler, or build a RemoteRQLEngine over a
 * socket protocol for a host and port. The execute, stop and ping methods each build one RQL
 * request and pass it to request, which sends it to the engine.
 */
package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.rql.construct.ExecuteRequest;
import com.torvelia.robosuite.api.java.rql.construct.PingRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLObject;
import com.torvelia.robosuite.api.java.rql.construct.RQLObjects;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.rql.construct.StopRequest;
import com.torvelia.robosuite.api.java.rql.engine.DefaultRQLHandler;
import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.RQLHandler;
import com.torvelia.robosuite.api.java.rql.engine.remote.RemoteRQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.remote.socket.SocketBasedObjectRQLProtocol;

import java.util.List;

/**
 * A robot executor.  This executor encapsulates an RQL engine and handler in
 * order to execute a robot request and interpret the response.
 */
public final class RobotExecutor {


    /**
     * Get a robot executor that uses the default engine and handler
     */
    public static RobotExecutor getRobotExecutor() {
        return new RobotExecutor(DefaultRQLEngine.getRQLEngine(), new DefaultRQLHandler());
    }

    public static RobotExecutor getRobotExecutor(RQLEngine engine) {
        return new RobotExecutor(engine, new DefaultRQLHandler());
    }

    /**
     * Each call constructs a new RemoteRQLEngine and SocketBasedObjectRQLProtocol for the given
     * host and port.
     */
    public static RobotExecutor getRobotExecutor(String host, int port) {
        return new RobotExecutor(new RemoteRQLEngine(new SocketBasedObjectRQLProtocol(host, port)), new DefaultRQLHandler());
    }

    public static RobotExecutor getRobotExecutor(RQLHandler handler) {
        return new RobotExecutor(DefaultRQLEngine.getRQLEngine(), handler);
    }

    public static RobotExecutor getRobotExecutor(RQLEngine engine, RQLHandler handler) {
        return new RobotExecutor(engine, handler);
    }

    /**
     * Does the same as getRobotExecutor(RQLEngine, RQLHandler).
     */
    public static RobotExecutor getRobotExecuter(RQLEngine engine, RQLHandler handler) {
        return new RobotExecutor(engine, handler);
    }

    private final RQLEngine _engine;
    private final RQLHandler _handler;

    /**
     * The engine and handler are fixed for the life of the executor.
     */
    private RobotExecutor(RQLEngine engine, RQLHandler handler) {
        _engine = engine;
        _handler = handler;
    }

    public RQLResult execute(String robotUrl, RQLObjects inputObjects) throws RQLException {
        RQLRequest rqlRequest = new ExecuteRequest(robotUrl, inputObjects);
        return request(rqlRequest);
    }

    public RQLResult execute(String robotUrl, RQLObject inputObject) throws RQLException {
        RQLRequest rqlRequest = new ExecuteRequest(robotUrl, new RQLObjects(inputObject));
        return request(rqlRequest);
    }

    public RQLResult execute(String robotUrl) throws RQLException {
        RQLRequest rqlRequest = new ExecuteRequest(robotUrl);
        return request(rqlRequest);
    }

    /**
     * Any exception thrown by the builder's toExecuteRequest propagates before the engine is
     * contacted.
     */
    public RQLResult execute(ExecuteRequestBuilder executeRequestBuilder) throws RQLException {
        RQLRequest rqlRequest = executeRequestBuilder.toExecuteRequest();
        return request(rqlRequest);
    }

    public RQLResult stop(String executeId) throws RQLException {
        RQLRequest rqlRequest = new StopRequest(executeId);
        return request(rqlRequest);
    }

    /**
     * Passes null for the first two StopRequest arguments and the credentials as the last two.
     */
    public RQLResult stop(String executeId, String username, String password) throws RQLException {
        RQLRequest rqlRequest = new StopRequest(null, null, executeId,  username,  password);
        return request(rqlRequest);
    }

    public RQLResult ping() throws RQLException {
        RQLRequest rqlRequest = new PingRequest();
        return request(rqlRequest);
    }

    /**
     * The engine processes the request with this executor's handler and returns the collected
     * responses. RQLResult then copies them, throwing NullPointerException if the list is null or
     * IllegalArgumentException if any element is not an RQLResponse.
     */
    public RQLResult request(RQLRequest request) throws RQLException {
        List<RQLResponse> responses = _engine.request(request, _handler);
        return new RQLResult(request, responses);
    }

    public RQLEngine getRQLEngine() {
        return _engine;
    }

    public RQLHandler getRQLHandler() {
        return _handler;
    }

}
