/*
 * Checks SecureSocketBasedObjectRQLProtocol against one RobotServerStandIn with two TLS
 * multiplexing listeners, one asking for no client certificate and one given the client's
 * certificate, and runs MultiplexingSocketObjectProtocol.main against a listener on port 50043.
 * start makes a server key and a client key in .p12 files in a shared temporary directory and
 * writes each certificate to a .pem file; the server key serves both listeners. run opens a
 * protocol, runs the test robot once, returns the output object's name, and closes the protocol
 * even when the run fails.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.RQLResult;
import com.torvelia.robosuite.api.java.rql.RobotExecutor;
import com.torvelia.robosuite.api.java.rql.engine.UnableToConnectException;
import com.torvelia.robosuite.api.java.rql.engine.remote.RemoteRQLEngine;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stub.robotserver.RobotServerStandIn;
import stub.robotserver.TlsKeys;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.BindException;
import java.security.KeyStore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Job 2: SecureSocketBasedObjectRQLProtocol against the stand-in serving TLS with its own key
 * (server certificate checks, client certificates); job 3: the program in
 * MultiplexingSocketObjectProtocol.main.
 */
class SecureProtocolTest {
    static final char[] PASSWORD = RobotServerStandIn.KEY_PASSWORD;

    /**
     * Static so the one directory is shared by the before-all setup and every test.
     */
    @TempDir
    static File dir;
    static KeyStore serverKey;
    static File serverPem;
    static File clientP12;
    static File clientPem;
    static RobotServerStandIn server;
    static int tlsPort;
    static int clientAuthPort;

    @BeforeAll
    static void start() throws Exception {
        serverKey = TlsKeys.keyStore(new File(dir, "server.p12"), "robotserver", "localhost", PASSWORD);
        serverPem = new File(dir, "server.pem");
        TlsKeys.writeCertificate(serverKey, serverPem);
        clientP12 = new File(dir, "client.p12");
        clientPem = new File(dir, "client.pem");
        TlsKeys.writeCertificate(TlsKeys.keyStore(clientP12, "client", "client", PASSWORD), clientPem);
        server = new RobotServerStandIn();
        server.start(0);
        tlsPort = server.startMultiplexingTls(0, serverKey, PASSWORD, null);
        // Same server key, but clientPem as last argument makes this listener ask for the client
        // certificate, where the other passes null.
        clientAuthPort = server.startMultiplexingTls(0, serverKey, PASSWORD, clientPem);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static String run(int port, SSLConfiguration ssl) throws RQLException {
        // A null configuration selects the two-argument constructor, the protocol's default setup.
        SecureSocketBasedObjectRQLProtocol protocol = ssl == null
                ? new SecureSocketBasedObjectRQLProtocol("localhost", port)
                : new SecureSocketBasedObjectRQLProtocol("localhost", port, ssl);
        try {
            RQLResult result = RobotExecutor.getRobotExecutor(new RemoteRQLEngine(protocol))
                    .execute("Library:/Test.robot", MultiplexingProtocolTest.hold("out", 0));
            return result.getOutputObjects().getObject(0).getName();
        } finally {
            protocol.close();
        }
    }

    @Test
    void runsRobotsWithTheDefaultConfiguration() throws Exception {
        assertEquals("out", run(tlsPort, null));
    }

    @Test
    void serverCertificatesAdmitOnlyTheServersOwnKey() throws Exception {
        // Trusting serverPem connects, while trusting only the client's certificate must fail with
        // UnableToConnectException because it does not match the server's.
        assertEquals("out", run(tlsPort, new SSLConfiguration(new ServerCertificates(serverPem))));
        assertThrows(UnableToConnectException.class,
                () -> run(tlsPort, new SSLConfiguration(new ServerCertificates(clientPem))));
    }

    @Test
    void clientCertificateIsSentWhenTheServerAsksForOne() throws Exception {
        ClientCertificate client = new ClientCertificate(clientP12, PASSWORD);
        // The client certificate is accepted in both configurations, while the default
        // configuration, which sends none, must be refused by this listener with an RQLException.
        assertEquals("out", run(clientAuthPort, new SSLConfiguration(client, true)));
        assertEquals("out", run(clientAuthPort, new SSLConfiguration(client, new ServerCertificates(serverPem))));
        assertThrows(RQLException.class, () -> run(clientAuthPort, null));
    }

    @Test
    void mainPrintsTheResultOfTestRobotFromPort50043() throws Exception {
        RobotServerStandIn fixed = new RobotServerStandIn();
        // The plain listener takes a free port; only the TLS listener must be on 50043, the port
        // the test expects main to use.
        fixed.start(0);
        try {
            fixed.startMultiplexingTls(50043, serverKey, PASSWORD, null);
        } catch (BindException e) {
            fixed.stop();
            assumeTrue(false, "port 50043 is taken");
        }
        // System.out is swapped for a buffer to capture what main prints, and restored in finally
        // even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed, true));
            MultiplexingSocketObjectProtocol.main(new String[0]);
        } finally {
            System.setOut(out);
            fixed.stop();
        }
        // The captured text must name the robot URL and an ended execution event.
        assertTrue(printed.toString().contains("robotUrl=Library:/Test.robot"), printed.toString());
        assertTrue(printed.toString().contains("executionEvent=ended"), printed.toString());
    }
}
