package stub.robotserver;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.RQLConstruct;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.ServerErrorResponse;
import com.torvelia.robosuite.api.java.rql.io.RQLReader;
import com.torvelia.robosuite.api.java.rql.io.RQLWriter;
import com.torvelia.robosuite.api.java.rql.io.object.ObjectRQLReader;
import com.torvelia.robosuite.api.java.rql.io.object.ObjectRQLWriter;
import com.torvelia.robosuite.api.java.rql.io.xml.RQLSchema;
import com.torvelia.robosuite.api.java.rql.io.xml.RQLSchemaProvider;
import com.torvelia.robosuite.api.java.rql.io.xml.XMLRQLReader;
import com.torvelia.robosuite.api.java.rql.io.xml.XMLRQLWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.activemq.broker.BrokerService;

/**
 * A plain STAND-IN for the robot server (RoboServer), the host program this client library talks
 * to. It is not a rebuild of that server: it runs no robots. It answers, over plain sockets and
 * through the project's own ObjectRQLReader/ObjectRQLWriter and XMLRQLReader/XMLRQLWriter, the
 * requests that the library's clients send, so the library can be tried and tested without the
 * server.
 *
 * <pre>
 * java -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" stub.robotserver.RobotServerStandIn [port] [-jms brokerURL requestQueue multicastTopic [-broker]]
 * </pre>
 * (port 50000 when none is given; 0 takes a free one). With
 * {@code -jms <brokerURL> <requestQueue> <multicastTopic>} after it, it also serves the JMS protocols
 * ({@link JmsTransport}); {@code -broker} at the end starts an embedded ActiveMQ broker at that URL
 * first. In tests: {@code new RobotServerStandIn()},
 * {@code start(0)}, {@link #getPort()}, {@link #stop()}.
 *
 * <p>Transport (this class): one connection per request. The first byte of the connection tells the
 * protocol: {@code '<'} is the XML protocol (each message an {@code <rql>} document followed by the
 * byte 0x04; answers use the schema of the request), anything else the object protocol (Java
 * serialization, starting with the stream magic 0xACED). The stand-in reads one request, writes its
 * responses and closes the connection. Handling is in {@link RequestHandler}, which writes to a
 * {@link ResponseSink} and knows no transport.
 *
 * <p>Rules ({@link RequestHandler}):
 * <ul>
 * <li>execute: a robot URL that does not end with {@code .robot} (e.g. {@code library:/Missing})
 * names no robot file: the answer is a ServerErrorResponse. Otherwise START_REQUESTED (which
 * carries the execution id to the clients that stop executions) and STARTED, then each input
 * object in order returned as a RobotOutputObjectResponse, then ENDED. An input object without
 * attributes has nothing to return: it gets a RobotErrorResponse instead, and the execution goes
 * on. An input object with a number attribute {@code holdMillis} makes the execution hold that many
 * milliseconds before returning that object, so it can be seen running (ping, status) and be
 * stopped. The execution id is the request's, or a new UUID.</li>
 * <li>stop: the running execution with that id ends with STOPPED (instead of ENDED); the stop
 * request is answered STOP_REQUESTED, or a ServerErrorResponse when no such execution runs.</li>
 * <li>ping: a PingResponse with the stand-in's own figures: status 0 (running; 1 while shutting
 * down), its robot slots (10), uptime since its start, the ids of the running executions, licence
 * type Production, its memory and processors.</li>
 * <li>status: a StatusResponse with one RobotStatus (robot URL, execution id, start time, status) per
 * running execution.</li>
 * <li>statistics (object protocol only; the XML protocol has no such message): a
 * StatisticsResponse with its counts of executions, stopped executions, rejected executions, robot
 * errors, returned objects, total execution time, and the robots executing and memory used now.</li>
 * <li>shutdown: no response. New executions are refused (ServerErrorResponse); the running ones are
 * waited for (WAIT_FOR_EXECUTIONS_TO_COMPLETE*, at most the timeout in seconds when above 0) or
 * stopped (the other methods); then the stand-in stops listening and its program ends, or, for the
 * *_RESTART methods, serves again with a new start time. The shutdown request's connection closes
 * when this is done.</li>
 * </ul>
 */
public class RobotServerStandIn {

    public static final int DEFAULT_PORT = 50000;

    private final RequestHandler _handler;
    private final CountDownLatch _stopped = new CountDownLatch(1);
    private volatile ServerSocket _serverSocket;

    public RobotServerStandIn() {
        this(RequestHandler.DEFAULT_SLOTS);
    }

    public RobotServerStandIn(int slots) {
        _handler = new RequestHandler(slots, "java " + RobotServerStandIn.class.getName(), this::stop);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 && !args[0].startsWith("-") ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        RobotServerStandIn server = new RobotServerStandIn();
        server.start(port);
        System.out.println("Robot server stand-in listening on port " + server.getPort());
        // -jms <brokerURL> <requestQueue> <multicastTopic> [-broker]: also serve JMS (JmsTransport)
        List<String> options = Arrays.asList(args);
        int jmsAt = options.indexOf("-jms");
        JmsTransport jms = null;
        BrokerService broker = null;
        if (jmsAt >= 0) {
            String brokerURL = options.get(jmsAt + 1);
            if (options.contains("-broker")) {
                broker = JmsTransport.startBroker(brokerURL);
                brokerURL = broker.getTransportConnectors().get(0).getPublishableConnectString();
                System.out.println("Embedded JMS broker listening at " + brokerURL);
            }
            jms = new JmsTransport(server._handler, brokerURL, options.get(jmsAt + 2), options.get(jmsAt + 3));
            jms.start();
            System.out.println("Robot server stand-in serving JMS at " + brokerURL + ": requests from queue "
                    + options.get(jmsAt + 2) + ", multicasts from topic " + options.get(jmsAt + 3));
        }
        server._stopped.await();
        if (jms != null) {
            jms.stop();
        }
        if (broker != null) {
            broker.stop();
        }
        System.out.println("Robot server stand-in shut down");
    }

    /** Starts listening on the loopback address; port 0 takes a free port ({@link #getPort()}). */
    public synchronized void start(int port) throws IOException {
        if (_serverSocket != null) {
            throw new IllegalStateException("already started");
        }
        _serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "robot-server-stand-in-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return _serverSocket.getLocalPort();
    }

    /** The request handling, for other transports of the stand-in. */
    public RequestHandler getRequestHandler() {
        return _handler;
    }

    /** Stops listening and ends the running executions (STOPPED). */
    public void stop() {
        ServerSocket serverSocket = _serverSocket;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        _handler.stopAll();
        _stopped.countDown();
    }

    private void acceptLoop() {
        ServerSocket serverSocket = _serverSocket;
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread connection = new Thread(() -> serve(socket), "robot-server-stand-in-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                // closed by stop(), or a failed accept: the loop condition decides
            }
        }
    }

    /** Reads one request from the connection, answers it, closes the connection. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            in.mark(1);
            int first = in.read();
            in.reset();
            if (first == -1) {
                return;
            }
            boolean xml = first == '<';
            RQLReader reader = xml ? new XMLRQLReader(in) : new ObjectRQLReader(in);
            RQLConstruct request;
            try {
                request = reader.read();
            } catch (RQLException e) {
                RQLWriter writer = xml ? new XMLRQLWriter(out) : new ObjectRQLWriter(out);
                writer.write(new ServerErrorResponse(new Date(), "Unable to read the request: " + e.getMessage()));
                return;
            }
            RQLWriter writer = xml
                    ? new XMLRQLWriter(out, schemaOf((XMLRQLReader) reader))
                    : new ObjectRQLWriter(out);
            if (request instanceof RQLRequest) {
                _handler.handle((RQLRequest) request, writer::write);
            } else if (request != null) {
                writer.write(new ServerErrorResponse(new Date(), "Not a request: " + request));
            }
            s.shutdownOutput();
        } catch (IOException | RQLException e) {
            // the client went away; nothing more to do for this connection
        }
    }

    private static RQLSchema schemaOf(XMLRQLReader reader) {
        return reader.getSchemaOfLastConstruct() != null ? reader.getSchemaOfLastConstruct()
                : RQLSchemaProvider.latestSchema();
    }
}
