/*
 * Checks the rules that robot executions rest on: how DefaultRQLHandler turns responses into
 * exceptions, how connection failures are told apart, and how FutureRQLResult reports errors,
 * waits and stops. One RobotServerStandIn on a free port serves the whole class. The
 * lost-connection case instead uses a bare loopback socket of its own that resets after reading
 * one request.
 */
package com.torvelia.robosuite.api.java.rql;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvelia.robosuite.api.java.rql.construct.ExecutionEvent;
import com.torvelia.robosuite.api.java.rql.construct.RQLObject;
import com.torvelia.robosuite.api.java.rql.construct.RobotErrorResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotMessageResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotOutputObjectResponse;
import com.torvelia.robosuite.api.java.rql.construct.ServerErrorResponse;
import com.torvelia.robosuite.api.java.rql.construct.ServerExecutionEventResponse;
import com.torvelia.robosuite.api.java.rql.engine.ConnectionLostException;
import com.torvelia.robosuite.api.java.rql.engine.DefaultRQLHandler;
import com.torvelia.robosuite.api.java.rql.engine.UnableToConnectException;
import com.torvelia.robosuite.api.java.rql.engine.remote.RemoteRQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.remote.socket.SocketBasedObjectRQLProtocol;
import com.torvelia.robosuite.api.java.rql.engine.remote.socket.SocketBasedXMLRQLProtocol;
import com.torvelia.robosuite.api.java.rql.io.object.ObjectRQLReader;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.robotserver.RobotServerStandIn;

/** The rules robot executions rest on: response handling, connection errors, futures. */
class RobotExecutionRulesTest {

    /**
     * Shared by all tests; started before them on a port the system picks and stopped after them.
     */
    private static final RobotServerStandIn SERVER = new RobotServerStandIn();

    @BeforeAll
    static void start() throws Exception {
        SERVER.start(0);
    }

    @AfterAll
    static void stop() {
        SERVER.stop();
    }

    private static RQLObject hold(long millis) {
        return new RQLObjectBuilder("Hold").setAttribute("holdMillis", millis).toRQLObject();
    }

    /**
     * Wraps an execution event in a server response with the current time and a fixed execution
     * id.
     */
    private static ServerExecutionEventResponse event(ExecutionEvent event) {
        return new ServerExecutionEventResponse(new Date(), event, "id");
    }

    @Test
    void defaultHandlerRaisesErrorsAndStoppedOrFailedExecutions() throws Exception {
        DefaultRQLHandler handler = new DefaultRQLHandler();
        // The handler must put this very response object into the exception, which is why the
        // check is assertSame and not assertEquals.
        RobotErrorResponse robotError = new RobotErrorResponse(new Date(), "r.robot", "id", 1, 0, "bad", "step", "1");
        assertSame(robotError, assertThrows(RobotErrorResponseException.class,
                () -> handler.handleResponse(robotError)).getRobotErrorResponse());
        ServerErrorResponse serverError = new ServerErrorResponse(new Date(), "down");
        assertSame(serverError, assertThrows(ServerErrorResponseException.class,
                () -> handler.handleResponse(serverError)).getRQLResponse());
        // STOPPED and FAILED events become their own exceptions, while STARTED and ENDED below
        // pass without throwing.
        assertThrows(RobotStoppedException.class, () -> handler.handleResponse(event(ExecutionEvent.STOPPED)));
        assertThrows(RobotFailedException.class, () -> handler.handleResponse(event(ExecutionEvent.FAILED)));

        handler.handleResponse(event(ExecutionEvent.STARTED));
        handler.handleResponse(event(ExecutionEvent.ENDED));
        handler.handleResponse(new RobotOutputObjectResponse(new Date(), "r.robot", "id", 1, 0, new RQLObject("o")));
        handler.handleResponse(new RobotMessageResponse(new Date(), "r.robot", "id", 1, 0, "note"));
        RQLException error = new RQLException("format");
        // handleError returns normally for this error, while handleFatal rethrows the same
        // instance.
        handler.handleError(error);
        assertSame(error, assertThrows(RQLException.class, () -> handler.handleFatal(error)));
    }

    @Test
    void readTimeoutLostConnectionAndNoServerAreTold() throws Exception {
        int port = SERVER.getPort();
        // The same check runs over both protocols with a 200 ms read timeout against a robot held
        // for 3000 ms.
        for (RobotExecutor executor : new RobotExecutor[] {
                RobotExecutor.getRobotExecutor(new RemoteRQLEngine(new SocketBasedObjectRQLProtocol("localhost", port, 200))),
                RobotExecutor.getRobotExecutor(new RemoteRQLEngine(new SocketBasedXMLRQLProtocol("localhost", port, 200)))}) {
            ConnectionLostException timeout = assertThrows(ConnectionLostException.class,
                    () -> executor.execute("library:/Slow.robot", hold(3000)));
            // isReadTimeout separates a timeout from a connection dropped by the other side.
            assertTrue(timeout.isReadTimeout());
        }

        try (ServerSocket resetting = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try (Socket socket = resetting.accept()) {
                    // Reads exactly one request with the object reader, which matches what the
                    // host-and-port executor sends.
                    new ObjectRQLReader(socket.getInputStream()).read();
                    socket.setSoLinger(true, 0); // the close resets the connection
                } catch (Exception e) {
                    // the client sees the outcome
                }
            });
            server.start();
            ConnectionLostException lost = assertThrows(ConnectionLostException.class,
                    () -> RobotExecutor.getRobotExecutor("localhost", resetting.getLocalPort()).execute("library:/A.robot"));
            // A reset connection is reported as lost, but not as a read timeout.
            assertFalse(lost.isReadTimeout());
            // Waits up to 5 seconds for the accepting thread before the server socket is closed.
            server.join(5000);
        }

        // Binds a socket and closes it again, so the port had a listener once and has none now.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // With nothing listening the connection fails before any request, which gives
        // UnableToConnectException rather than ConnectionLostException.
        assertThrows(UnableToConnectException.class, () -> RobotExecutor.getRobotExecutor("localhost", closedPort).ping());
    }

    @Test
    void futuresHoldTheEngineErrorsAndWaitForTheResult() throws Exception {
        RQLException engineError = new RQLException("engine down");
        // The engine is a lambda that throws, so the failure happens inside the execution and the
        // future has to hold it.
        FutureRQLResult failed = ConcurrentRobotExecutor
                .getConcurrentRobotExecutor((request, handler) -> { throw engineError; }).execute("library:/A.robot");
        // get rethrows the same instance, and a failed future counts as ready.
        assertSame(engineError, assertThrows(RQLException.class, failed::get));
        assertTrue(failed.isReady());

        // An unchecked exception from the engine is also rethrown from get unwrapped.
        IllegalStateException bug = new IllegalStateException("bug");
        FutureRQLResult broken = ConcurrentRobotExecutor
                .getConcurrentRobotExecutor((request, handler) -> { throw bug; }).execute("library:/A.robot");
        assertSame(bug, assertThrows(IllegalStateException.class, broken::get));

        ConcurrentRobotExecutor executor = ConcurrentRobotExecutor.getConcurrentRobotExecutor("localhost", SERVER.getPort());
        FutureRQLResult slow = executor.execute("library:/Slow.robot", hold(400));
        // waitUntilReady returns after 50 ms without the result, since the robot holds for 400 ms.
        slow.waitUntilReady(50);
        assertFalse(slow.isReady());
        // get blocks until the robot ends and then returns its single output object.
        assertEquals(1, slow.get().getOutputObjects().size());
        assertTrue(slow.isReady());

        // Held for ten seconds so that it is still running when the stop arrives.
        FutureRQLResult stopped = executor.execute("library:/Slow.robot", hold(10000));
        stopped.stop(); // sent once the execution id is known
        assertThrows(RobotStoppedException.class, stopped::get);
    }
}
