/*
 * Exercises hot standby over clusters of RobotServerStandIn servers reached through their
 * multiplexing listeners, plain or TLS, both as clusters registered by name on Request and through
 * a RequestExecutor built directly from a Cluster. standIn starts a server, may set its licence
 * type, and returns a RoboServer for the multiplexing port; servers keeps them in start order so
 * executions can read counts by index. Tests cover failover when a server stops, ping taking a
 * server out of use and back, and slots and licence taken from ping responses. After each test
 * Request.shutdown runs before the servers stop.
 */
package com.torvelia.robosuite.api.java.rql.engine.hotstandby;

import com.torvelia.robosuite.api.java.repository.construct.Cluster;
import com.torvelia.robosuite.api.java.repository.construct.RoboServer;
import com.torvelia.robosuite.api.java.rql.ClusterNotFoundException;
import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.RQLResult;
import com.torvelia.robosuite.api.java.rql.Request;
import com.torvelia.robosuite.api.java.rql.construct.DefaultRobotLibrary;
import com.torvelia.robosuite.api.java.rql.construct.PingResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotOutputObjectResponse;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stub.robotserver.RobotServerStandIn;
import stub.robotserver.TlsKeys;

import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 4: hot standby (Request clusters, RequestExecutor) over two multiplexing stand-ins. */
class HotStandbyTest {
    /**
     * JUnit gives each test a fresh temporary directory, which holds the server key file.
     */
    @TempDir
    File dir;
    final List<RobotServerStandIn> servers = new ArrayList<>();
    /**
     * Made on the first TLS server of a test and reused, so both servers of a TLS cluster present
     * the same key.
     */
    KeyStore key;

    @AfterEach
    void stop() {
        Request.shutdown();
        servers.forEach(RobotServerStandIn::stop);
    }

    /** A stand-in serving multiplexing (over TLS when ssl) on the given port (0: a free one). */
    RoboServer standIn(boolean ssl, int port, int slots, String license) throws Exception {
        RobotServerStandIn server = new RobotServerStandIn(slots);
        servers.add(server);
        // The plain listener always takes a free port; the port argument applies only to the
        // multiplexing listener whose port goes into the RoboServer.
        server.start(0);
        // With null the server's licence type is left as it is.
        if (license != null) {
            server.getRequestHandler().setLicenseType(license);
        }
        if (ssl && key == null) {
            key = TlsKeys.keyStore(new File(dir, "server.p12"), "robotserver", "localhost", RobotServerStandIn.KEY_PASSWORD);
        }
        return new RoboServer("localhost", ssl ? server.startMultiplexingTls(port, key, RobotServerStandIn.KEY_PASSWORD, null)
                : server.startMultiplexing(port));
    }

    int executions(int server) {
        return servers.get(server).getRequestHandler().getExecutionCount();
    }

    /**
     * Builds a request for the test robot with one input variable "in"; the tests expect "text" to
     * come back in the output object, and holdMillis sets how long the robot runs.
     */
    static Request request(String text, long holdMillis) {
        Request request = new Request("Library:/Test.robot").setRobotLibrary(new DefaultRobotLibrary());
        request.createInputVariable("in").setAttribute("text", text).setAttribute("holdMillis", holdMillis);
        return request;
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void clusterRunsRequestsAndFailsOverToTheServerLeft(boolean ssl) throws Exception {
        // A separate name per parameter keeps the plain and TLS clusters apart in Request's
        // registry; ssl is also given to the Cluster.
        String name = "cluster-" + ssl;
        Request.registerCluster(new Cluster(name, new RoboServer[]{standIn(ssl, 0, 10, null), standIn(ssl, 0, 10, null)}, ssl));

        RQLResult result = request("hello", 0).execute(name);
        assertEquals("hello", result.getOutputObjects().getObject(0).get("text"));

        // The handler records its callbacks in order, expected as accepted, then the returned
        // text, then the done reason COMPLETED.
        List<String> seen = new ArrayList<>();
        request("handled", 0).execute(name, new AbstractFailFastRobotResponseHandler() {
            public void requestAccepted(String executionId) {
                seen.add("accepted");
            }

            public void handleReturnedValue(RobotOutputObjectResponse response, Stoppable stoppable) {
                seen.add((String) response.getOutputObject().get("text"));
            }

            public void robotDone(RobotDoneEvent reason) {
                seen.add(String.valueOf(reason));
            }
        });
        assertEquals(List.of("accepted", "handled", String.valueOf(RobotDoneEvent.COMPLETED)), seen);

        // After server 0 stops, at most one of the four requests may still go to it and fail with
        // RQLException; every other one must run on server 1, so one failure means 3 more
        // executions there.
        servers.get(0).stop();
        int before = executions(1);
        int failed = 0;
        for (int i = 0; i < 4; i++) {
            try {
                assertEquals("left", request("left", 0).execute(name).getOutputObjects().getObject(0).get("text"));
            } catch (RQLException e) {
                failed++;
            }
        }
        assertTrue(failed <= 1, "only a request sent before the loss was seen may fail: " + failed);
        assertEquals(4 - failed, executions(1) - before);

        // Shutting down here, before the after-each step, lets the test check that the cluster
        // name is no longer found.
        Request.shutdown();
        assertThrows(ClusterNotFoundException.class, () -> request("gone", 0).execute(name));
    }

    @Test
    void pingTakesAStoppedServerOutOfUseAndBringsItBack() throws Exception {
        // Server 0 is stopped before any request, and a ping is made before executing, so all
        // three runs must reach server 1.
        RoboServer first = standIn(false, 0, 10, null);
        RequestExecutor executor = new RequestExecutor(new Cluster("ping", new RoboServer[]{first, standIn(false, 0, 10, null)}, false));
        try {
            servers.get(0).stop();
            executor.ping();
            for (int i = 0; i < 3; i++) {
                executor.execute(request("left", 0));
            }
            assertEquals(3, executions(1));

            // The restarted server listens on first's port but is index 2 in servers; the next
            // ping brings it back into use.
            standIn(false, first.getPort(), 10, null);
            executor.ping();
            CompletableFuture<RQLResult> held = executeHeld(executor);
            long deadline = System.currentTimeMillis() + 5000;
            // Each server gives 10 slots, so a total of 20 means the held robot has not yet taken
            // one; the loop waits until it has.
            while (executor.getTotalAvailableSlots() == 20 && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            // Whichever server takes the held robot, this request must go to the other, so the
            // returned server ends with exactly one execution either way.
            executor.execute(request("back", 0));
            held.get(5, TimeUnit.SECONDS);
            assertEquals(1, executions(2), "the server that came back takes the next request while the other is busy");
        } finally {
            executor.shutdown();
        }
    }

    @Test
    void slotsAndLicenceComeFromThePingResponse() throws Exception {
        // The first server has 1 slot and no licence set, the second 10 slots and a non-production
        // licence; the cluster licence comes out as production and only the first server's slot
        // counts, giving a total of 1.
        RequestExecutor executor = new RequestExecutor(new Cluster("licence", new RoboServer[]{
                standIn(false, 0, 1, null), standIn(false, 0, 10, PingResponse.LICENSE_TYPE_NON_PRODUCTION)}, false));
        try {
            assertEquals(PingResponse.LICENSE_TYPE_PRODUCTION, executor.getClusterLicense());
            assertEquals(1, executor.getTotalAvailableSlots(), "the server with another licence gives no slots");
            CompletableFuture<RQLResult> held = executeHeld(executor);
            long deadline = System.currentTimeMillis() + 5000;
            // Waits until the held robot has taken the only slot; the next execute must then fail
            // with CapacityExceededException rather than go to the other server.
            while (executor.getTotalAvailableSlots() > 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            assertThrows(CapacityExceededException.class, () -> executor.execute(request("more", 0)));
            held.get(5, TimeUnit.SECONDS);
            assertEquals(1, executor.getTotalAvailableSlots(), "the slot is free again when the robot ends");
            // The non-production server never ran a robot.
            assertEquals(0, executions(1));
        } finally {
            executor.shutdown();
        }
    }

    /** Runs a robot that holds for half a second, in the background. */
    private static CompletableFuture<RQLResult> executeHeld(RequestExecutor executor) {
        // The RQLException is wrapped because a Supplier cannot throw checked exceptions; held.get
        // then reports it as the cause of an ExecutionException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return executor.execute(request("held", 500));
            } catch (RQLException e) {
                throw new RuntimeException(e);
            }
        });
    }
}
