/*
 * Checks that ClientSideDistributingRQLEngine, driven by each of three DistributionPolicy
 * implementations, spreads robot runs over two RobotServerStandIn servers, stops sending to one
 * that has stopped, and uses it again once a new server listens on its port. Each server started
 * through standIn is added to servers, so executions can read its execution count by index and
 * stop can shut every one down after each test. The policies get a short back-off so a returned
 * server can be retried within the test's sleep.
 */
package com.torvelia.robosuite.api.java.rql.engine.dist;

import com.torvelia.robosuite.api.java.rql.RQLObjectBuilder;
import com.torvelia.robosuite.api.java.rql.RQLResult;
import com.torvelia.robosuite.api.java.rql.RobotExecutor;
import com.torvelia.robosuite.api.java.rql.construct.RQLObject;
import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.remote.RemoteRQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.remote.socket.SocketBasedObjectRQLProtocol;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import stub.robotserver.RobotServerStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 5: ClientSideDistributingRQLEngine with each distribution policy over two stand-ins. */
class DistributionTest {
    /** Back-off of the policies' engines in these tests (the default starts at ten seconds). */
    static final long RETRY_MILLIS = 100;

    /**
     * Indexes follow start order, so a server restarted on an old port gets a new, higher index;
     * this is why the first test reads executions(2) after the restart.
     */
    final List<RobotServerStandIn> servers = new ArrayList<>();

    @AfterEach
    void stop() {
        servers.forEach(RobotServerStandIn::stop);
    }

    /**
     * Port 0 lets the server pick a free port, and getPort then gives the real one to the socket
     * protocol.
     */
    RQLEngine standIn(int port) throws Exception {
        RobotServerStandIn server = new RobotServerStandIn();
        servers.add(server);
        server.start(port);
        return new RemoteRQLEngine(new SocketBasedObjectRQLProtocol("localhost", server.getPort()));
    }

    int executions(int server) {
        return servers.get(server).getRequestHandler().getExecutionCount();
    }

    /**
     * Any name other than "random" or "roundRobin" gives the load-balancing policy, so
     * "loadBalancing" in the parameter list reaches the default branch; both back-off arguments
     * are RETRY_MILLIS.
     */
    static DistributionPolicy policy(String name, List<RQLEngine> engines) {
        switch (name) {
            case "random":
                return new RandomDistributionPolicy(engines, RETRY_MILLIS, RETRY_MILLIS);
            case "roundRobin":
                return new RoundRobinDistributionPolicy(engines, RETRY_MILLIS, RETRY_MILLIS);
            default:
                return new LoadBalancingRoundRobinDistributionPolicy(engines, RETRY_MILLIS, RETRY_MILLIS);
        }
    }

    /**
     * Every run sends the same robot URL with one input object whose holdMillis sets how long the
     * robot keeps running, and fails unless exactly one output object comes back.
     */
    static void run(RobotExecutor executor, int times, long holdMillis) throws Exception {
        RQLObject input = new RQLObjectBuilder("in").setAttribute("holdMillis", holdMillis).toRQLObject();
        for (int i = 0; i < times; i++) {
            RQLResult result = executor.execute("Library:/Test.robot", input);
            assertEquals(1, result.getOutputObjects().size());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"random", "roundRobin", "loadBalancing"})
    void requestsSpreadLeaveAStoppedServerAndComeBackToIt(String name) throws Exception {
        List<RQLEngine> engines = List.of(standIn(0), standIn(0));
        RobotExecutor executor = RobotExecutor.getRobotExecutor(new ClientSideDistributingRQLEngine(policy(name, engines)));

        // With 20 runs made one after another and nothing held open, the two turn-taking policies
        // must give exactly 10 to each server, while random only has to use both.
        run(executor, 20, 0);
        assertEquals(20, executions(0) + executions(1));
        if (name.equals("random")) {
            assertTrue(executions(0) > 0 && executions(1) > 0, executions(0) + " / " + executions(1));
        } else {
            assertEquals(10, executions(0), "taken in turn");
        }

        // The port is saved before stopping so the replacement server below can listen where the
        // policy's engine still connects.
        int port = servers.get(1).getPort();
        servers.get(1).stop();
        // All 6 runs must land on server 0, so before + 6 is expected; run also asserts that none
        // of them failed.
        int before = executions(0);
        run(executor, 6, 0);
        assertEquals(before + 6, executions(0), "all to the server left");

        standIn(port);
        // Sleeping twice the back-off, 200 ms, lets the retry interval pass, so the restarted
        // server, now index 2, can be picked again.
        Thread.sleep(2 * RETRY_MILLIS);
        run(executor, 20, 0);
        assertTrue(executions(2) > 0, "back in use when it returns");
    }

    @Test
    void loadBalancingPicksTheServerWithFewestOutstandingRequests() throws Exception {
        List<RQLEngine> engines = List.of(standIn(0), standIn(0));
        RobotExecutor executor = RobotExecutor.getRobotExecutor(
                new ClientSideDistributingRQLEngine(new LoadBalancingRoundRobinDistributionPolicy(engines)));
        // One robot holding for 700 ms is started in the background, so one server has an
        // outstanding request while the next ones are sent.
        CompletableFuture<Void> held = CompletableFuture.runAsync(() -> {
            try {
                run(executor, 1, 700);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Polls for up to 5 s until the held robot shows up in an execution count; the server
        // whose count is 1 is then the busy one.
        long deadline = System.currentTimeMillis() + 5000;
        while (executions(0) + executions(1) == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        int busy = executions(0) == 1 ? 0 : 1;
        // All four quick runs must go to the other server, since the busy one keeps its request
        // outstanding until the hold ends.
        run(executor, 4, 0);
        assertEquals(4, executions(1 - busy), "every request while the other one is busy");
        // Waits for the held robot to finish, then checks the busy server ran only that one.
        held.get(5, TimeUnit.SECONDS);
        assertEquals(1, executions(busy));
    }
}
