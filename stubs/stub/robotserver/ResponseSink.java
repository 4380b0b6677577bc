package stub.robotserver;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;

/**
 * Where {@link RequestHandler} writes the responses to one request. Each transport of the
 * stand-in robot server supplies its own (a socket's RQL writer, a multiplexed virtual
 * connection, a JMS reply destination, ...).
 */
public interface ResponseSink {

    /**
     * Sends one response to the client that made the request.
     *
     * @throws RQLException if the response cannot be delivered (the client is gone)
     */
    void send(RQLResponse response) throws RQLException;
}
