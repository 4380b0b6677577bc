/*
 * Runs robots, pings and stops over JMS against an embedded ActiveMQ broker on which two
 * JmsTransport listeners share the request queue "rql.requests" and the topic "rql.multicast".
 * engine builds a RemoteRQLEngine whose JMS protocol, with XML text or object messages, finds its
 * destinations through an ActiveMQ JNDI environment built in a Hashtable. A robot request sent to
 * the queue is answered by one listener, while pings and stops go over the topic to both, and the
 * ping test expects the answers to be gathered within MULTICAST_TTL plus two seconds. The broker
 * and listeners are started once for all tests and stopped once at the end.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvelia.robosuite.api.java.rql.RQLObjectBuilder;
import com.torvelia.robosuite.api.java.rql.RQLProtocolException;
import com.torvelia.robosuite.api.java.rql.RobotStoppedException;
import com.torvelia.robosuite.api.java.rql.construct.ExecuteRequest;
import com.torvelia.robosuite.api.java.rql.construct.ExecutionEvent;
import com.torvelia.robosuite.api.java.rql.construct.PingRequest;
import com.torvelia.robosuite.api.java.rql.construct.PingResponse;
import com.torvelia.robosuite.api.java.rql.construct.RQLObject;
import com.torvelia.robosuite.api.java.rql.construct.RQLObjects;
import com.torvelia.robosuite.api.java.rql.construct.RobotOutputObjectResponse;
import com.torvelia.robosuite.api.java.rql.construct.ServerExecutionEventResponse;
import com.torvelia.robosuite.api.java.rql.construct.StopRequest;
import com.torvelia.robosuite.api.java.rql.engine.DefaultRQLHandler;
import com.torvelia.robosuite.api.java.rql.engine.RQLRequestHandle;
import com.torvelia.robosuite.api.java.rql.engine.remote.RemoteRQLEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.robotserver.JmsTransport;
import stub.robotserver.RobotServerStandIn;

/** Robots, pings and stops over JMS (embedded ActiveMQ broker, two stand-ins listening). */
class JMSJobsTest {

    /**
     * Milliseconds given to the protocol as the multicast time to live; the ping test bounds its
     * wait with it.
     */
    private static final long MULTICAST_TTL = 1000;

    private static BrokerService broker;
    private static String brokerURL;
    private static final List<JmsTransport> STAND_INS = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 in the connector URL lets the broker bind a free port, and
        // getPublishableConnectString gives the real address used by the listeners and by JNDI.
        broker = JmsTransport.startBroker("tcp://localhost:0");
        brokerURL = broker.getTransportConnectors().get(0).getPublishableConnectString();
        for (int i = 0; i < 2; i++) {
            // Each listener wraps the request handler of its own RobotServerStandIn, and the ping
            // test tells the two apart by server instance id.
            JmsTransport standIn = new JmsTransport(new RobotServerStandIn().getRequestHandler(), brokerURL,
                    "rql.requests", "rql.multicast");
            STAND_INS.add(standIn);
            standIn.start();
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // Listeners are stopped before the broker they are connected through.
        STAND_INS.forEach(JmsTransport::stop);
        broker.stop();
    }

    private static RemoteRQLEngine engine(boolean xml, String requestQueue, String responseQueue, String topic,
            long responseTimeout) {
        // In the ActiveMQ JNDI environment, "queue.X" and "topic.X" entries bind the name X to a
        // physical destination, so "Requests", "Responses" and "Multicast" are names looked up by
        // the protocol while requestQueue and topic are the real destinations; trustAllPackages
        // lets object message bodies of any class be deserialized.
        Hashtable<String, String> jndi = new Hashtable<>();
        jndi.put("java.naming.factory.initial", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        jndi.put("java.naming.provider.url", brokerURL);
        jndi.put("trustAllPackages", "true");
        jndi.put("queue.Requests", requestQueue);
        jndi.put("queue.Responses", "rql.responses");
        jndi.put("topic.Multicast", topic);
        // responseQueue is a JNDI name or null; a name that is not bound, such as "NoSuchQueue",
        // makes the request fail with a NamingException as cause.
        return new RemoteRQLEngine(xml
                ? new JMSBasedXMLRQLProtocol("Requests", responseQueue, "Multicast", "QueueConnectionFactory",
                        "TopicConnectionFactory", jndi, 60000, MULTICAST_TTL, responseTimeout)
                : new JMSBasedObjectRQLProtocol("Requests", responseQueue, "Multicast", "QueueConnectionFactory",
                        "TopicConnectionFactory", jndi, 60000, MULTICAST_TTL, responseTimeout));
    }

    /**
     * The usual engine: shared queue and topic, no response queue name, and a 10-second response
     * timeout.
     */
    private static RemoteRQLEngine engine(boolean xml) {
        return engine(xml, "rql.requests", null, "rql.multicast", 10000);
    }

    /**
     * All inputs go into one execute request, and the list returned holds the responses gathered
     * by DefaultRQLHandler.
     */
    private static List<?> run(RemoteRQLEngine engine, RQLObject... inputs) throws Exception {
        return engine.request(new ExecuteRequest("library:/Echo.robot", new RQLObjects(Arrays.asList(inputs))),
                new DefaultRQLHandler());
    }

    /**
     * The output object must be second to last and an ENDED event last, with exactly one output
     * object in all; with a single input that output must equal the input.
     */
    private static void assertRobotRun(List<?> responses, RQLObject input) {
        assertEquals(input, ((RobotOutputObjectResponse) responses.get(responses.size() - 2)).getOutputObject(),
                responses.toString());
        assertEquals(ExecutionEvent.ENDED,
                ((ServerExecutionEventResponse) responses.get(responses.size() - 1)).getExecutionEvent());
        assertEquals(1, responses.stream().filter(r -> r instanceof RobotOutputObjectResponse).count());
    }

    @Test
    void robotRunsOverTheRequestQueueWithObjectMessages() throws Exception {
        RQLObject input = new RQLObjectBuilder("Query").setAttribute("q", "robots").setAttribute("max", 10L)
                .toRQLObject();
        assertRobotRun(run(engine(false), input), input);
    }

    @Test
    void robotRunsOverTheRequestQueueWithXMLTextMessages() throws Exception {
        // The value holds <, > and & so the XML message encoding must keep it intact.
        RQLObject input = new RQLObjectBuilder("Query").setAttribute("q", "<robots & more>").toRQLObject();
        assertRobotRun(run(engine(true), input), input);
    }

    @Test
    void pingAndStopGoOverTheTopicToEveryStandIn() throws Exception {
        // Two answers are expected, one per listener, with different server instance ids.
        long sent = System.currentTimeMillis();
        List<?> pings = engine(false).request(new PingRequest(), new DefaultRQLHandler());
        assertTrue(System.currentTimeMillis() - sent < MULTICAST_TTL + 2000);
        assertEquals(2, pings.size(), pings.toString());
        assertNotEquals(((PingResponse) pings.get(0)).getServerInstanceId(),
                ((PingResponse) pings.get(1)).getServerInstanceId());

        // a held robot, stopped over the topic: only the stand-in that runs it answers
        RQLObject hold = new RQLObjectBuilder("Hold").setAttribute("holdMillis", 20000L).toRQLObject();
        // The last constructor argument sets the execution id "held-1" that the stop request
        // names, and holdMillis of 20000 keeps the robot running far longer than the test.
        RQLRequestHandle held = engine(true).requestHandle(new ExecuteRequest("library:/Slow.robot",
                new RQLObjects(Arrays.asList(hold)), null, null, null, null, null, null, "held-1"),
                new DefaultRQLHandler());
        try {
            // Responses are read until STARTED, so the stop is sent only once the robot is
            // running.
            while (!ExecutionEvent.STARTED.equals(((ServerExecutionEventResponse) held.nextRQLResponse())
                    .getExecutionEvent())) {
                // START_REQUESTED comes first
            }
            // The stop goes over the topic to both listeners, but only the one running held-1
            // answers, with STOP_REQUESTED, and the held handle must then throw
            // RobotStoppedException.
            List<?> stops = engine(true).request(new StopRequest("held-1"), new DefaultRQLHandler());
            assertEquals(1, stops.size(), stops.toString());
            assertEquals(ExecutionEvent.STOP_REQUESTED,
                    ((ServerExecutionEventResponse) stops.get(0)).getExecutionEvent());
            assertThrows(RobotStoppedException.class, held::nextRQLResponse);
        } finally {
            held.close();
        }
    }

    @Test
    void unansweredRequestTimesOutButUnansweredMulticastJustEnds() throws Exception {
        // Nothing listens on "nobody.listens", so the execute gets no answer and fails after the
        // 300 ms timeout with this message, whereas a ping on an unheard topic just returns an
        // empty list.
        RQLProtocolException timeout = assertThrows(RQLProtocolException.class,
                () -> run(engine(false, "nobody.listens", null, "rql.multicast", 300)));
        assertEquals("Timed out waiting for response.", timeout.getMessage());

        assertEquals(0, engine(false, "rql.requests", null, "nobody.multicast", 300)
                .request(new PingRequest(), new DefaultRQLHandler()).size());

        RQLProtocolException unknownName = assertThrows(RQLProtocolException.class,
                () -> run(engine(false, "rql.requests", "NoSuchQueue", "rql.multicast", 300)));
        assertInstanceOf(NamingException.class, unknownName.getCause());
    }

    @Test
    void requestsSharingAResponseQueueGetOnlyTheirOwnResponses() throws Exception {
        // Both robots hold 300 ms so they are in flight together, one over object messages and one
        // over XML, both reading the queue bound to "Responses"; each must still get only its own
        // output.
        RQLObject first = new RQLObjectBuilder("First").setAttribute("holdMillis", 300L).toRQLObject();
        RQLObject second = new RQLObjectBuilder("Second").setAttribute("holdMillis", 300L).toRQLObject();
        CompletableFuture<List<?>> firstRun = CompletableFuture.supplyAsync(() -> {
            try {
                return run(engine(false, "rql.requests", "Responses", "rql.multicast", 10000), first);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The second run goes in this thread while the first runs in the background, so the two
        // overlap.
        List<?> secondRun = run(engine(true, "rql.requests", "Responses", "rql.multicast", 10000), second);
        assertRobotRun(secondRun, second);
        assertRobotRun(firstRun.get(20, TimeUnit.SECONDS), first);
    }
}
