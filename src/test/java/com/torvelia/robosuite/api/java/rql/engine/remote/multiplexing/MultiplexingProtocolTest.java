/*
 * Runs robots through RemoteRQLEngine over a MultiplexingSocketObjectProtocol connected to a
 * RobotServerStandIn's multiplexing listener. The first test keeps three executions running at
 * once, then stops the server under a running robot and checks that the same executor works again
 * against a new server on the same port; the second checks that the plain listener refuses the
 * multiplexing handshake.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.RQLObjectBuilder;
import com.torvelia.robosuite.api.java.rql.RQLResult;
import com.torvelia.robosuite.api.java.rql.RobotExecutor;
import com.torvelia.robosuite.api.java.rql.construct.PingResponse;
import com.torvelia.robosuite.api.java.rql.construct.RQLObject;
import com.torvelia.robosuite.api.java.rql.engine.ConnectionLostException;
import com.torvelia.robosuite.api.java.rql.engine.remote.RemoteRQLEngine;
import org.junit.jupiter.api.Test;
import stub.robotserver.RobotServerStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 1: MultiplexingSocketObjectProtocol under RemoteRQLEngine, against the robot server stand-in. */
class MultiplexingProtocolTest {

    /**
     * The tests expect the robot to return an output object with this name, and holdMillis sets
     * how long it runs; SecureProtocolTest uses this too.
     */
    static RQLObject hold(String name, long millis) {
        return new RQLObjectBuilder(name).setAttribute("holdMillis", millis).toRQLObject();
    }

    @Test
    void requestsShareOneConnectionAndEndWithConnectionLostWhenTheServerStops() throws Exception {
        RobotServerStandIn server = new RobotServerStandIn();
        // The plain listener starts on a free port first; only the multiplexing port is kept and
        // reused after the restart.
        server.start(0);
        int port = server.startMultiplexing(0);
        MultiplexingSocketObjectProtocol protocol = new MultiplexingSocketObjectProtocol("localhost", port);
        RobotExecutor executor = RobotExecutor.getRobotExecutor(new RemoteRQLEngine(protocol));
        ExecutorService threads = Executors.newFixedThreadPool(3);
        try {
            List<Future<RQLResult>> running = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                // The name is copied into a local each time round because the lambda can only
                // capture an effectively final variable.
                String name = "in" + i;
                running.add(threads.submit(() -> executor.execute("Library:/Test.robot", hold(name, 700))));
            }
            // Pings until the server lists three running execution ids or 5 s pass; each robot
            // holds 700 ms, so all three should be running together.
            long deadline = System.currentTimeMillis() + 5000;
            int inFlight = 0;
            while (inFlight < 3 && System.currentTimeMillis() < deadline) {
                inFlight = ((PingResponse) executor.ping().getPingResponses().get(0)).getRunningExecutionIds().size();
            }
            assertEquals(3, inFlight, "three executions running at once on the one connection");
            for (int i = 0; i < 3; i++) {
                // Future i must return output named "in" + i, so answers on the shared connection
                // must not be swapped between requests.
                RQLResult result = running.get(i).get(5, TimeUnit.SECONDS);
                assertEquals("in" + i, result.getOutputObjects().getObject(0).getName());
            }

            // A 10 s robot gets 300 ms to start before the server stops; get then throws an
            // ExecutionException whose cause must be ConnectionLostException.
            Future<RQLResult> cut = threads.submit(() -> executor.execute("Library:/Test.robot", hold("cut", 10000)));
            Thread.sleep(300);
            server.stop();
            Exception e = assertThrows(Exception.class, () -> cut.get(5, TimeUnit.SECONDS));
            assertTrue(e.getCause() instanceof ConnectionLostException, String.valueOf(e.getCause()));

            // A new server on the same multiplexing port; the same executor and protocol must
            // connect again for the next request.
            server = new RobotServerStandIn();
            server.start(0);
            server.startMultiplexing(port);
            RQLResult again = executor.execute("Library:/Test.robot", hold("again", 0));
            assertEquals("again", again.getOutputObjects().getObject(0).getName());
        } finally {
            // shutdownNow interrupts any thread still waiting, then the protocol and whichever
            // server is current are closed.
            threads.shutdownNow();
            protocol.close();
            server.stop();
        }
    }

    @Test
    void aServerWithoutMultiplexingRefusesTheHandshake() throws Exception {
        RobotServerStandIn server = new RobotServerStandIn();
        server.start(0);
        MultiplexingSocketObjectProtocol protocol = new MultiplexingSocketObjectProtocol("localhost", server.getPort());
        try {
            // getPort gives the plain listener and no multiplexing listener was started, so
            // opening a session must fail with MultiplexingHandshakeException.
            assertThrows(MultiplexingHandshakeException.class, protocol::newRQLSession);
        } finally {
            protocol.close();
            server.stop();
        }
    }
}
