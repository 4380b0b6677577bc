/*
 * Runs robots against one RobotServerStandIn shared by the whole class, over the socket object and
 * XML protocols and through the concurrent executor. Each test builds its executor from the shared
 * port and sends robot URLs that the server answers in fixed ways. The tests expect Echo.robot to
 * return its inputs, Slow.robot to keep running for the holdMillis attribute, and library:/Missing
 * to give a server error. From these the tests check outputs, the exceptions raised, ping, status,
 * statistics and shutdown. The server starts once before all tests and stops after them, so the
 * shutdown test uses a second server of its own.
 */
package com.torvelia.robosuite.api.java.rql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvelia.robosuite.api.java.rql.construct.Attribute;
import com.torvelia.robosuite.api.java.rql.construct.AttributeType;
import com.torvelia.robosuite.api.java.rql.construct.Binary;
import com.torvelia.robosuite.api.java.rql.construct.Cookie;
import com.torvelia.robosuite.api.java.rql.construct.Cookies;
import com.torvelia.robosuite.api.java.rql.construct.ExecutionEvent;
import com.torvelia.robosuite.api.java.rql.construct.ExecutionStatus;
import com.torvelia.robosuite.api.java.rql.construct.PingResponse;
import com.torvelia.robosuite.api.java.rql.construct.RQLObject;
import com.torvelia.robosuite.api.java.rql.construct.RQLObjects;
import com.torvelia.robosuite.api.java.rql.construct.RobotStatus;
import com.torvelia.robosuite.api.java.rql.construct.ServerExecutionEventResponse;
import com.torvelia.robosuite.api.java.rql.construct.Session;
import com.torvelia.robosuite.api.java.rql.construct.ShutdownMethod;
import com.torvelia.robosuite.api.java.rql.construct.ShutdownRequest;
import com.torvelia.robosuite.api.java.rql.construct.StatusRequest;
import com.torvelia.robosuite.api.java.rql.construct.StatusResponse;
import com.torvelia.robosuite.api.java.rql.construct.statistics.StatisticsRequest;
import com.torvelia.robosuite.api.java.rql.construct.statistics.StatisticsResponse;
import com.torvelia.robosuite.api.java.rql.engine.UnableToConnectException;
import com.torvelia.robosuite.api.java.rql.engine.remote.RemoteRQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.remote.socket.SocketBasedXMLRQLProtocol;
import com.torvelia.robosuite.api.java.util.NullRQLHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.robotserver.RobotServerStandIn;

/** Robots run over the plain socket protocols against the stand-in robot server (jobs 2-5). */
class RobotExecutionJobsTest {

    /**
     * Shared by every test in the class; its port is known only after start and is kept in the
     * port field.
     */
    private static final RobotServerStandIn SERVER = new RobotServerStandIn();
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, so the tests never clash with a server on the
        // default port.
        SERVER.start(0);
        port = SERVER.getPort();
    }

    @AfterAll
    static void stop() {
        SERVER.stop();
    }

    /**
     * Builds the input whose holdMillis attribute keeps Slow.robot running for that many
     * milliseconds.
     */
    private static RQLObject hold(long millis) {
        return new RQLObjectBuilder("Hold").setAttribute("holdMillis", millis).toRQLObject();
    }

    @Test
    void objectProtocolReturnsInputsAndRaisesRobotAndServerErrors() throws Exception {
        // The host-and-port executor speaks the socket object protocol, as the reader on the bare
        // socket in RobotExecutionRulesTest shows.
        RobotExecutor executor = RobotExecutor.getRobotExecutor("localhost", port);
        // One object carries string, long, boolean, double, date, byte array and char attributes,
        // and a second object follows it, so the echo must keep both the types and the order.
        RQLObjects inputs = new RQLObjects(Arrays.asList(
                new RQLObjectBuilder("Person").setAttribute("name", "Ann").setAttribute("age", 42L)
                        .setAttribute("tall", true).setAttribute("weight", 61.5).setAttribute("born", new Date(0))
                        .setAttribute("photo", new byte[] {1, 2, 3}).setAttribute("initial", 'A').toRQLObject(),
                new RQLObjectBuilder("Query").setAttribute("q", "robots").toRQLObject()));

        RQLResult result = executor.execute("library:/Echo.robot", inputs);
        assertEquals(inputs, result.getOutputObjects());
        // Every successful result must carry the id that the server gave the execution.
        assertTrue(result.getExecutionId() != null);

        // An input named Empty makes the server answer with a robot error, which the default
        // handler raises as RobotErrorResponseException.
        RobotErrorResponseException robotError = assertThrows(RobotErrorResponseException.class,
                () -> executor.execute("library:/Echo.robot", new RQLObject("Empty")));
        assertEquals(2, robotError.getRQLResponses().size()); // the events collected before the error
        // assertThrows checks the base RQLException and assertInstanceOf then pins the subtype
        // that a URL unknown to the server produces.
        assertInstanceOf(ServerErrorResponseException.class,
                assertThrows(RQLException.class, () -> executor.execute("library:/Missing", inputs)));
    }

    @Test
    void xmlProtocolReturnsEveryAttributeTypeEqual() throws Exception {
        // An explicit XML-protocol engine makes every attribute travel as XML text instead of
        // serialized objects.
        RobotExecutor executor = RobotExecutor.getRobotExecutor(
                new RemoteRQLEngine(new SocketBasedXMLRQLProtocol("localhost", port)));
        // One cookie has only a name and a value and the other has every field set, so both forms
        // must survive the round trip.
        List<Cookie> cookies = Arrays.asList(new Cookie("sid", "42"),
                new Cookie("pref", "dark", "example.com", "/", true, 3600, "c", 1));
        Date date = new Date(1234567890000L);
        // The text holds markup characters and a non-ASCII letter to test escaping and encoding;
        // the session nests cookies and binaries; "none" is an attribute given only a name and a
        // type.
        RQLObject all = new RQLObjectBuilder("All").setAttribute("text", "Ann <&> \u00f8").setAttribute("integer", 42L)
                .setAttribute("number", 61.5).setAttribute("date", date).setAttribute("boolean", true)
                .setAttribute("binary", new byte[] {0, 1, (byte) 255}).setAttribute("character", 'A')
                .setAttribute("session", new Session(new Binary(new byte[] {9}), "http://example.com/a",
                        "http://example.com/", cookies, new Binary(new byte[] {7}), date))
                .setAttribute("cookies", new Cookies(cookies))
                .setAttribute(new Attribute("none", AttributeType.TEXT)).toRQLObject();

        // Equality of the whole RQLObjects means every attribute came back with the same type and
        // value.
        assertEquals(new RQLObjects(all), executor.execute("library:/Echo.robot", all).getOutputObjects());
        assertThrows(ServerErrorResponseException.class, () -> executor.execute("library:/Missing", all));
    }

    @Test
    void pingStopStatusStatisticsAndShutdown() throws Exception {
        RobotExecutor executor = RobotExecutor.getRobotExecutor("localhost", port);
        // Runs a ten-second robot on another thread so this thread can ping, query status and stop
        // it meanwhile; the checked RQLException is wrapped because a Supplier cannot throw it.
        CompletableFuture<RQLResult> running = CompletableFuture.supplyAsync(() -> {
            try {
                return executor.execute("library:/Slow.robot", hold(10000));
            } catch (RQLException e) {
                throw new RuntimeException(e);
            }
        });
        PingResponse ping = null;
        // Polls up to 100 times, 20 ms apart, which is about two seconds, and stops as soon as the
        // server reports a running execution id.
        for (int i = 0; i < 100 && (ping == null || ping.getRunningExecutionIds().isEmpty()); i++) {
            Thread.sleep(20);
            ping = (PingResponse) executor.ping().getPingResponses().get(0);
        }
        assertEquals(PingResponse.STATUS_RUNNING, ping.getStatus());
        // Only the slow robot runs at this moment, so the first id is its id.
        String executionId = ping.getRunningExecutionIds().iterator().next();

        // The status response lists each running robot with its URL, and here there is only one.
        StatusResponse status = (StatusResponse) executor.request(new StatusRequest()).getRQLResponses().get(0);
        RobotStatus robot = status.getRobotStatuses().get(0);
        assertEquals("library:/Slow.robot", robot.get(RobotStatus.ROBOT_URL));

        executor.stop(executionId);
        // get throws an ExecutionException whose cause is the RuntimeException from the supplier,
        // whose own cause is the RobotStoppedException, hence the two getCause calls.
        Exception stopped = assertThrows(Exception.class, () -> running.get(5, TimeUnit.SECONDS));
        assertInstanceOf(RobotStoppedException.class, stopped.getCause().getCause());

        // StatisticsResponse is no ServerResponse: DefaultRQLHandler rejects it, so take all responses
        RobotExecutor all = RobotExecutor.getRobotExecutor(executor.getRQLEngine(), NullRQLHandler.INSTANCE);
        // The same engine with NullRQLHandler returns every response instead of rejecting the
        // statistics response.
        StatisticsResponse statistics = (StatisticsResponse) all.request(new StatisticsRequest()).getRQLResponses().get(0);
        // At least one, because the execution stopped above is counted and the shared server may
        // count others.
        assertTrue(statistics.getTempSnapShot().getTotalNumberOfStoppedExecutions() >= 1);

        // A second server is shut down here so that the shared server stays up for the other
        // tests.
        RobotServerStandIn other = new RobotServerStandIn();
        other.start(0);
        try {
            RobotExecutor.getRobotExecutor("localhost", other.getPort())
                    .request(new ShutdownRequest(ShutdownMethod.STOP_EXECUTIONS_FIRST, -1));
            // the shutdown request gets no answer, so the client may be back before the server is gone
            UnableToConnectException refused = null;
            // Pings a fresh executor up to 100 times, 20 ms apart, until the connection is
            // refused, which shows that the server has gone.
            for (int i = 0; i < 100 && refused == null; i++) {
                try {
                    RobotExecutor.getRobotExecutor("localhost", other.getPort()).ping();
                    Thread.sleep(20);
                } catch (UnableToConnectException e) {
                    refused = e;
                }
            }
            assertNotNull(refused);
        } finally {
            // Stops the second server even when the shutdown or the assertion failed.
            other.stop();
        }
    }

    @Test
    void concurrentRobotsDeliverTheirResultsThroughFutures() throws Exception {
        // execute on this executor returns a FutureRQLResult without waiting for the robot.
        ConcurrentRobotExecutor executor = ConcurrentRobotExecutor.getConcurrentRobotExecutor("localhost", port);
        List<FutureRQLResult> futures = new ArrayList<>();
        long start = System.currentTimeMillis();
        // Three robots each hold for 300 ms; n records which input each got.
        for (long i = 0; i < 3; i++) {
            futures.add(executor.execute("library:/R" + i + ".robot",
                    new RQLObjectBuilder("In").setAttribute("n", i).setAttribute("holdMillis", 300L).toRQLObject()));
        }
        for (int i = 0; i < futures.size(); i++) {
            FutureRQLResult future = futures.get(i);
            // Futures are checked in submission order, and each first output must carry the n it
            // was sent, so results are not mixed between executions.
            assertEquals((long) i, future.get().getOutputObjects().getObject(0).get("n"));
            assertEquals(ExecutionStatus.COMPLETED, future.getExecutionStatus());
        }
        // Run one after another the three holds would take at least 900 ms, so less time shows
        // that they overlapped.
        assertTrue(System.currentTimeMillis() - start < 900, "the robots ran one after another");

        // parallelExecute runs each URL with the same input and returns one future per URL in list
        // order.
        List results = executor.parallelExecute(Arrays.asList("library:/A.robot", "library:/Missing"), hold(0));
        assertFalse(((FutureRQLResult) results.get(0)).get().getOutputObjects().isEmpty());
        // The Missing URL's future raises its server error from get, with no responses collected
        // before it.
        ServerErrorResponseException error = assertThrows(ServerErrorResponseException.class,
                () -> ((FutureRQLResult) results.get(1)).get());
        assertTrue(error.getRQLResponses().isEmpty());
    }
}
