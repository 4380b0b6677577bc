/*
 * Runs QueuedRequest and QueuedRequestRunner against one test management server, which is shared
 * by every test and started before and stopped after all of them. Each test first sets the task
 * queue's times to 100 and 200 ms, and some set them again: going by the tests' own comments, the
 * first is how long a task waits in the queue and the second how long it runs. Recorder collects
 * the handler callbacks as text and releases the test thread when robotDone arrives, so the
 * assertions check both the order of the steps and that each step came only once. The requests the
 * server received are read back from its task queue by execution id.
 */
package com.torvelia.robosuite.api.java.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvelia.robosuite.api.java.repository.construct.RoboServer;
import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.RQLResult;
import com.torvelia.robosuite.api.java.rql.construct.DefaultRobotLibrary;
import com.torvelia.robosuite.api.java.rql.construct.ExecuteRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLObjects;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequestFactory;
import com.torvelia.robosuite.api.java.rql.construct.RepositoryRobotLibrary;
import com.torvelia.robosuite.api.java.rql.construct.RobotErrorResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotMessageResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotOutputObjectResponse;
import com.torvelia.robosuite.api.java.rql.construct.ServerErrorResponse;
import com.torvelia.robosuite.api.java.rql.engine.hotstandby.RobotDoneEvent;
import com.torvelia.robosuite.api.java.rql.engine.hotstandby.RobotResponseHandler;
import com.torvelia.robosuite.api.java.rql.engine.hotstandby.Stoppable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.managementserver.ManagementServerStandIn;

/** Robots queued through the task queue of the management server stand-in. */
class QueuedRequestTest {

    private static final String PROJECT = ManagementServerStandIn.DEFAULT_PROJECT;
    /**
     * Because the server is shared, the times and requests left by one test remain until the next
     * test sets them again.
     */
    private static final ManagementServerStandIn SERVER = new ManagementServerStandIn(0, "alice", "secret");

    @BeforeAll
    static void start() throws Exception {
        SERVER.start();
    }

    @AfterAll
    static void stop() throws Exception {
        SERVER.stop();
    }

    @BeforeEach
    void shortTasks() {
        // Runs before each test, so a test that changes the times affects only itself.
        SERVER.getTaskQueue().setTimes(100, 200);
    }

    private static QueuedRequest request(RepositoryRobotLibrary library) {
        QueuedRequest request = new QueuedRequest("Search.robot");
        request.setRobotLibrary(library);
        // Polling every 20 ms is short next to the 100 and 200 ms task times, so several polls
        // happen while a task waits and while it runs.
        request.setPollingIntervalMillis(20);
        return request;
    }

    private static QueuedRequest request() {
        return request(new RepositoryRobotLibrary(SERVER.getURL(), PROJECT, -1, "alice", "secret"));
    }

    /** Writes down each callback; done counts robotDone. */
    private static class Recorder implements RobotResponseHandler {
        /**
         * The list is synchronized and the fields below are volatile because callbacks are written
         * while the test thread waits on the latch and then reads them.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch done = new CountDownLatch(1);
        volatile String ticket;
        volatile Stoppable stoppable;

        public void requestSent(RoboServer roboServer, ExecuteRequest executeRequest) {
            events.add("sent " + executeRequest.getRobotURL());
        }

        public void requestAccepted(String executionId) {
            ticket = executionId;
            events.add("accepted");
        }

        public void robotStarted(Stoppable stoppable) {
            this.stoppable = stoppable;
            events.add("started");
        }

        public void robotDone(RobotDoneEvent reason) {
            // Any RobotDoneEvent other than COMPLETED or STOPPED is recorded as failed.
            events.add(reason == RobotDoneEvent.COMPLETED ? "completed" : reason == RobotDoneEvent.STOPPED ? "stopped" : "failed");
            done.countDown();
        }

        public void handleReturnedValue(RobotOutputObjectResponse response, Stoppable stopper) {
            events.add("value " + response.getOutputObject());
        }

        public void handleRobotError(RobotErrorResponse response, Stoppable stopper) {
            events.add("robot error");
        }

        public void handleWriteLog(RobotMessageResponse response, Stoppable stopper) {
            events.add("log");
        }

        public void handleServerError(ServerErrorResponse response, Stoppable stopper) {
            events.add("server error " + response.getErrorMessage());
        }

        public void handleError(RQLException e, Stoppable stopper) {
            events.add("error " + e.getMessage());
        }

        /**
         * Waits at most 10 seconds for robotDone, and on timeout fails with the events seen so
         * far, so a hung run shows how far it got.
         */
        List<String> awaitDone() throws InterruptedException {
            assertTrue(done.await(10, TimeUnit.SECONDS), "no robotDone: " + events);
            return events;
        }
    }

    @Test
    void executeReturnsTheValues() throws Exception {
        QueuedRequest request = request();
        request.createInputVariable("query").setAttribute("searchText", "robots").setAttribute("maxResults", 10L);
        request.createInputVariable("login").setAttribute("user", "bob");
        request.setPriority(QueuedRequest.Priority.HIGH);

        // Without a handler, execute blocks and returns the whole result at once.
        RQLResult result = request.execute();

        RQLObjects objects = result.getOutputObjects();
        assertEquals(2, objects.size());
        assertEquals("query", objects.getObject(0).getName());
        assertEquals("robots", objects.getObject(0).get("searchText"));
        // The Long 10 given as an input comes back as the string "10", so values are compared as
        // text.
        assertEquals("10", objects.getObject(0).get("maxResults"));
        assertEquals("bob", objects.getObject(1).get("user"));
        assertNotNull(result.getExecutionId());
        assertTrue(result.getErrors().isEmpty());
    }

    @Test
    void handlerGetsEachStepOnceAndTheQueueGetsThePriority() throws Exception {
        // values come 200 and 400 ms into the run, well after the poll that sees it start
        SERVER.getTaskQueue().setTimes(50, 600);
        QueuedRequest request = request();
        request.createInputVariable("first").setAttribute("n", 1L);
        request.createInputVariable("second").setAttribute("n", 2L);
        request.setPriority(QueuedRequest.Priority.LOW);
        Recorder recorder = new Recorder();

        // With a handler, results come through the callbacks, and awaitDone below waits for them.
        request.execute(recorder);

        assertEquals(Arrays.asList("sent Search.robot", "accepted", "started", "value RQLObject(name=first, attributes={n=1})",
                "value RQLObject(name=second, attributes={n=2})", "completed"), recorder.awaitDone());
        // The server keeps each request under the execution id the handler got in requestAccepted,
        // so the JSON actually sent can be checked.
        JSONObject sent = SERVER.getTaskQueue().getRequest(recorder.ticket);
        assertEquals("LOW", sent.getString("priority"));
        assertEquals(PROJECT, sent.getJSONObject("robotInfo").getString("projectName"));
        // once done, the runner can no longer be stopped
        assertThrows(RQLException.class, recorder.stoppable::stop);
    }

    @Test
    void oauthInputReachesTheServerAsWritten() throws Exception {
        QueuedRequest request = request();
        request.createOAuthInputVariable("token", "bob", "Mail");
        Recorder recorder = new Recorder();

        request.execute(recorder);
        recorder.awaitDone();

        JSONObject input = SERVER.getTaskQueue().getRequest(recorder.ticket)
                .getJSONObject("robotInputConfig").getJSONArray("inputObjects").getJSONObject(0);
        assertEquals("token", input.getString("variableName"));
        assertEquals("OAUTH", input.getString("type"));
        assertEquals("bob", input.getJSONObject("oauth").getString("userName"));
        assertEquals("Mail", input.getJSONObject("oauth").getString("applicationName"));
        // An OAuth variable is sent with its user and application and with an empty attribute
        // array.
        assertEquals(0, input.getJSONArray("attributes").length());
    }

    @Test
    void stopAndTimeout() throws Exception {
        // running: stopped from robotStarted
        Recorder running = new Recorder() {
            @Override
            public void robotStarted(Stoppable stoppable) {
                super.robotStarted(stoppable);
                try {
                    stoppable.stop();
                } catch (RQLException e) {
                    events.add("stop failed " + e.getMessage());
                }
            }
        };
        QueuedRequest request = request();
        request.createInputVariable("query").setAttribute("q", "x");
        request.execute(running);
        // Stopping while the robot runs gives no values and ends with stopped rather than
        // completed.
        assertEquals(Arrays.asList("sent Search.robot", "accepted", "started", "stopped"), running.awaitDone());

        // queued: the handler gets no Stoppable before the robot runs, so the runner is stopped here
        SERVER.getTaskQueue().setTimes(5000, 200);
        Recorder queued = new Recorder();
        RepositoryRobotLibrary library = new RepositoryRobotLibrary(SERVER.getURL(), PROJECT, -1, "alice", "secret");
        // The runner is built directly so the test can stop it while its task is still queued; 20
        // is the polling interval, as in request.
        QueuedRequestRunner runner = new QueuedRequestRunner(library, QueuedRequest.Priority.MEDIUM, "Search.robot",
                Collections.emptyList(), 20, queued, RQLRequestFactory.EMPTY_RQL_OBJECTS, 600, true);
        runner.start();
        // 300 ms falls well inside the 5000 ms queue time, so the robot has not started when stop
        // is called.
        Thread.sleep(300);
        runner.stop();
        // The robot never started, so the list has no started entry, and robotDone still reports
        // stopped.
        assertEquals(Arrays.asList("sent Search.robot", "accepted", "stopped"), queued.awaitDone());

        // timed out: the 1 second timeout ends before the queued robot could run
        QueuedRequest late = request();
        late.setTimeout(1);
        // A timeout is not thrown; it comes back as one ServerErrorResponse in the result, with no
        // output objects.
        RQLResult result = late.execute();
        assertEquals(1, result.getErrors().size());
        assertEquals("timed out while waiting in queue", ((ServerErrorResponse) result.getErrors().get(0)).getErrorMessage());
        assertTrue(result.getOutputObjects().isEmpty());
    }

    @Test
    void wrongLibraryAndRefusedRequests() {
        QueuedRequest request = new QueuedRequest("Search.robot");
        // A DefaultRobotLibrary is refused as soon as it is set, before any request is made.
        assertThrows(IllegalArgumentException.class, () -> request.setRobotLibrary(new DefaultRobotLibrary()));

        RQLException wrongPassword = assertThrows(RQLException.class,
                () -> request(new RepositoryRobotLibrary(SERVER.getURL(), PROJECT, -1, "alice", "wrong")).execute());
        // HTTP failures are thrown from execute as RQLException, with the status code and then the
        // reason phrase in the message.
        assertEquals("server returned error 401 / Unauthorized", wrongPassword.getMessage());
        // without a password the runner sends no credentials at all
        RQLException noPassword = assertThrows(RQLException.class,
                () -> request(new RepositoryRobotLibrary(SERVER.getURL(), PROJECT, -1, "alice", "")).execute());
        assertEquals("server returned error 401 / Unauthorized", noPassword.getMessage());
        // an error answer's JSON message is reported
        RQLException noProject = assertThrows(RQLException.class,
                () -> request(new RepositoryRobotLibrary(SERVER.getURL(), "Nowhere", -1, "alice", "secret")).execute());
        // When the error answer has a JSON message, that message replaces the reason phrase after
        // the status code.
        assertEquals("server returned error 404 / no project named Nowhere", noProject.getMessage());
    }

    @Test
    void robotFinishedBetweenPollsIsStillReportedStarted() throws Exception {
        // With no queue time and a 20 ms run, the robot has finished before the next 300 ms poll.
        SERVER.getTaskQueue().setTimes(0, 20);
        QueuedRequest request = request();
        request.setPollingIntervalMillis(300);
        request.createInputVariable("query").setAttribute("q", "x");
        Recorder recorder = new Recorder();

        request.execute(recorder);

        // The value arrives before started, yet started is still reported once and before
        // completed, so a handler sees started even when no poll saw the robot running.
        assertEquals(Arrays.asList("sent Search.robot", "accepted", "value RQLObject(name=query, attributes={q=x})", "started", "completed"),
                recorder.awaitDone());
    }
}
