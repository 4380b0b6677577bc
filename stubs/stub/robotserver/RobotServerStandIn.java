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
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
 * java -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" stub.robotserver.RobotServerStandIn [port]
 * </pre>
 * (port 50000 when none is given; 0 takes a free one). In tests: {@code new RobotServerStandIn()},
 * {@code start(0)}, {@link #getPort()}, {@link #stop()}.
 *
 * <p>Options, after the port:
 * <pre>
 * -mux PORT          also serve the multiplexing protocol on PORT ({@link MultiplexingTransport})
 * -tls PORT          also serve the multiplexing protocol over TLS on PORT, with a self-signed key
 *                    for localhost/127.0.0.1 made at start by keytool
 * -keystore FILE     keep that key in FILE (PKCS12, password "stand-in"), made there if missing,
 *                    else a temporary file
 * -cert FILE         write the key's certificate (PEM) there, for ServerCertificates; else a
 *                    temporary file, printed at start
 * -clientauth FILE   over TLS demand a client certificate, trusting the certificates in FILE (PEM)
 * -slots N           robot slots reported by ping (10)
 * -license TYPE      licence type reported by ping ("Production")
 * -instances N       start N stand-ins, the k-th (from 0) on every given port + k (0 stays a free port)
 * -jms URL QUEUE TOPIC  also serve the JMS protocols ({@link JmsTransport}) through the broker at URL:
 *                    requests from QUEUE, ping and stop from TOPIC
 * -broker            (with -jms) first start an embedded ActiveMQ broker at URL
 * </pre>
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
    private volatile Thread _acceptor;
    private final List<MultiplexingTransport> _multiplexingTransports = new CopyOnWriteArrayList<>();

    /** Password of the key stores the stand-in makes for TLS. */
    public static final char[] KEY_PASSWORD = "stand-in".toCharArray();

    public RobotServerStandIn() {
        this(RequestHandler.DEFAULT_SLOTS);
    }

    public RobotServerStandIn(int slots) {
        _handler = new RequestHandler(slots, "java " + RobotServerStandIn.class.getName(), this::stop);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 && !args[0].startsWith("-") ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        int mux = -1;
        int tls = -1;
        int slots = RequestHandler.DEFAULT_SLOTS;
        int instances = 1;
        File keystore = null;
        File cert = null;
        File clientAuth = null;
        String license = null;
        String jmsURL = null;
        String jmsQueue = null;
        String jmsTopic = null;
        boolean startBroker = false;
        for (int i = args.length > 0 && !args[0].startsWith("-") ? 1 : 0; i < args.length; i++) {
            switch (args[i]) {
                case "-mux": mux = Integer.parseInt(args[++i]); break;
                case "-tls": tls = Integer.parseInt(args[++i]); break;
                case "-keystore": keystore = new File(args[++i]); break;
                case "-cert": cert = new File(args[++i]); break;
                case "-clientauth": clientAuth = new File(args[++i]); break;
                case "-slots": slots = Integer.parseInt(args[++i]); break;
                case "-instances": instances = Integer.parseInt(args[++i]); break;
                case "-license": license = args[++i]; break;
                case "-jms": jmsURL = args[++i]; jmsQueue = args[++i]; jmsTopic = args[++i]; break;
                case "-broker": startBroker = true; break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        BrokerService broker = null;
        if (jmsURL != null && startBroker) {
            broker = JmsTransport.startBroker(jmsURL);
            jmsURL = broker.getTransportConnectors().get(0).getPublishableConnectString();
            System.out.println("Embedded JMS broker listening at " + jmsURL);
        }
        List<JmsTransport> jmsTransports = new ArrayList<>();
        KeyStore key = null;
        if (tls >= 0) {
            if (keystore == null) {
                keystore = File.createTempFile("robot-server-stand-in", ".p12");
                keystore.delete();
                keystore.deleteOnExit();
            }
            key = TlsKeys.keyStore(keystore, "robotserver", "localhost", KEY_PASSWORD);
            if (cert == null) {
                cert = File.createTempFile("robot-server-stand-in", ".pem");
                cert.deleteOnExit();
            }
            TlsKeys.writeCertificate(key, cert);
            System.out.println("TLS certificate of the robot server stand-ins (PEM): " + cert);
        }
        List<RobotServerStandIn> servers = new ArrayList<>();
        for (int k = 0; k < instances; k++) {
            RobotServerStandIn server = new RobotServerStandIn(slots);
            if (license != null) {
                server.getRequestHandler().setLicenseType(license);
            }
            server.start(port == 0 ? 0 : port + k);
            String ports = "port " + server.getPort();
            if (mux >= 0) {
                ports += ", multiplexing on port " + server.startMultiplexing(mux == 0 ? 0 : mux + k);
            }
            if (tls >= 0) {
                ports += ", multiplexing over TLS on port "
                        + server.startMultiplexingTls(tls == 0 ? 0 : tls + k, key, KEY_PASSWORD, clientAuth)
                        + (clientAuth != null ? " (client certificate required)" : "");
            }
            if (jmsURL != null) {
                JmsTransport jms = new JmsTransport(server._handler, jmsURL, jmsQueue, jmsTopic);
                jms.start();
                jmsTransports.add(jms);
                ports += ", JMS at " + jmsURL + " (requests from queue " + jmsQueue + ", multicasts from topic "
                        + jmsTopic + ")";
            }
            System.out.println("Robot server stand-in listening on " + ports);
            servers.add(server);
        }
        for (RobotServerStandIn server : servers) {
            server._stopped.await();
        }
        for (JmsTransport jms : jmsTransports) {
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
        _acceptor = acceptor;
    }

    public int getPort() {
        return _serverSocket.getLocalPort();
    }

    /**
     * Also serves the multiplexing protocol on the loopback address, with the same request handling;
     * port 0 takes a free port. Returns the port.
     */
    public int startMultiplexing(int port) throws IOException {
        MultiplexingTransport transport = new MultiplexingTransport(_handler,
                new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        _multiplexingTransports.add(transport);
        return transport.getPort();
    }

    /**
     * Also serves the multiplexing protocol over TLS on the loopback address, with the given key
     * ({@link TlsKeys#keyStore}); with trusted client certificates (PEM file, else null) a client
     * certificate is demanded. Port 0 takes a free port. Returns the port.
     */
    public int startMultiplexingTls(int port, KeyStore key, char[] password, File trustedClients)
            throws IOException, GeneralSecurityException {
        MultiplexingTransport transport = new MultiplexingTransport(_handler,
                TlsKeys.serverSocket(key, password, trustedClients, port, InetAddress.getLoopbackAddress()));
        _multiplexingTransports.add(transport);
        return transport.getPort();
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
                // the port is free only when the accept in progress has returned
                _acceptor.join(1000);
            } catch (IOException | InterruptedException e) {
                // closing anyway
            }
        }
        for (MultiplexingTransport transport : _multiplexingTransports) {
            transport.close();
        }
        _handler.stopAll();
        _stopped.countDown();
    }

    private void acceptLoop() {
        ServerSocket serverSocket = _serverSocket;
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                if (serverSocket.isClosed()) {
                    socket.close();
                    break;
                }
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
