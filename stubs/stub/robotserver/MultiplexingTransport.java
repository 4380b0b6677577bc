package stub.robotserver;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.MultiplexingConnectionRequest;
import com.torvelia.robosuite.api.java.rql.construct.MultiplexingConnectionResponse;
import com.torvelia.robosuite.api.java.rql.construct.MultiplexingRQLConstruct;
import com.torvelia.robosuite.api.java.rql.construct.MultiplexingVirtualConnectionClosed;
import com.torvelia.robosuite.api.java.rql.construct.RQLConstruct;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.ServerErrorResponse;
import com.torvelia.robosuite.api.java.rql.io.object.ObjectRQLReader;
import com.torvelia.robosuite.api.java.rql.io.object.ObjectRQLWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The multiplexing transport of the stand-in robot server ({@link RobotServerStandIn}; a plain
 * stand-in for the host program, not a rebuild), plain or over TLS (the server socket decides). One
 * connection carries many requests: the client sends a bare MultiplexingConnectionRequest and gets
 * a bare MultiplexingConnectionResponse(true); from then on every message both ways is a
 * MultiplexingRQLConstruct(muxId, construct). Each request is answered on its own thread by the
 * shared {@link RequestHandler}, its responses wrapped with its muxId, and ends with
 * MultiplexingRQLConstruct(muxId, MultiplexingVirtualConnectionClosed). Object serialization through
 * the project's ObjectRQLReader/ObjectRQLWriter.
 */
public class MultiplexingTransport {

    private final RequestHandler _handler;
    private final ServerSocket _serverSocket;
    private final Set<Socket> _connections = ConcurrentHashMap.newKeySet();

    /** Starts accepting on the given (bound) server socket. */
    public MultiplexingTransport(RequestHandler handler, ServerSocket serverSocket) {
        _handler = handler;
        _serverSocket = serverSocket;
        Thread acceptor = new Thread(this::acceptLoop, "robot-server-stand-in-mux-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return _serverSocket.getLocalPort();
    }

    /** Stops listening and drops every open connection (the clients see the connection lost). */
    public void close() {
        try {
            _serverSocket.close();
        } catch (IOException e) {
            // closing anyway
        }
        for (Socket socket : _connections) {
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    private void acceptLoop() {
        while (!_serverSocket.isClosed()) {
            try {
                Socket socket = _serverSocket.accept();
                _connections.add(socket);
                if (_serverSocket.isClosed()) {
                    socket.close();
                }
                Thread connection = new Thread(() -> serve(socket), "robot-server-stand-in-mux-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                // closed by close(), or a failed accept: the loop condition decides
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            ObjectRQLReader reader = new ObjectRQLReader(new BufferedInputStream(s.getInputStream()));
            ObjectRQLWriter writer = new ObjectRQLWriter(new BufferedOutputStream(s.getOutputStream()));
            RQLConstruct first = reader.read();
            if (first == null) {
                return;
            }
            if (!(first instanceof MultiplexingConnectionRequest)) {
                writer.write(new MultiplexingConnectionResponse(false, "Expected a MultiplexingConnectionRequest, got " + first));
                return;
            }
            writer.write(new MultiplexingConnectionResponse(true));
            RQLConstruct construct;
            while ((construct = reader.read()) != null) {
                if (construct instanceof MultiplexingRQLConstruct) {
                    MultiplexingRQLConstruct wrapped = (MultiplexingRQLConstruct) construct;
                    Thread request = new Thread(() -> answer(wrapped, writer), "robot-server-stand-in-mux-request");
                    request.setDaemon(true);
                    request.start();
                }
            }
        } catch (IOException | RQLException e) {
            // the client went away, or the stand-in stopped
        } finally {
            _connections.remove(socket);
        }
    }

    /** Answers one virtual connection's request; writes of all requests share the connection's writer. */
    private void answer(MultiplexingRQLConstruct wrapped, ObjectRQLWriter writer) {
        String muxId = wrapped.getMuxId();
        ResponseSink sink = response -> {
            synchronized (writer) {
                writer.write(new MultiplexingRQLConstruct(muxId, response));
            }
        };
        try {
            if (wrapped.getConstruct() instanceof RQLRequest) {
                _handler.handle((RQLRequest) wrapped.getConstruct(), sink);
            } else {
                sink.send(new ServerErrorResponse(new Date(), "Not a request: " + wrapped.getConstruct()));
            }
            sink.send(new MultiplexingVirtualConnectionClosed(new Date()));
        } catch (RQLException e) {
            // the client went away, or the stand-in stopped
        }
    }
}
