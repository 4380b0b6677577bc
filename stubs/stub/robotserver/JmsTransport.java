package stub.robotserver;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.RQLConstruct;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.rql.construct.ServerErrorResponse;
import com.torvelia.robosuite.api.java.rql.construct.StopRequest;
import com.torvelia.robosuite.api.java.rql.io.xml.RQLSchema;
import com.torvelia.robosuite.api.java.rql.io.xml.RQLSchemaProvider;
import com.torvelia.robosuite.api.java.rql.io.xml.XMLRQLReader;
import com.torvelia.robosuite.api.java.rql.io.xml.XMLRQLWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

/**
 * The JMS transport of the stand-in robot server ({@link RobotServerStandIn}; a plain stand-in for
 * the host program, not a rebuild). It answers what the library's JMSBasedObjectRQLProtocol and
 * JMSBasedXMLRQLProtocol sessions send, with the same {@link RequestHandler} (and so the same server
 * state) as the socket transport:
 * <ul>
 * <li>it takes requests from the request queue, and the multicast requests (ping, stop) from the
 * multicast topic;</li>
 * <li>an ObjectMessage carries the object protocol (the RQLRequest itself), a TextMessage the XML
 * protocol (one {@code <rql>} document with its 0x04 terminator, read with XMLRQLReader; answers
 * written with XMLRQLWriter in the schema of the request);</li>
 * <li>each response goes to the request's JMSReplyTo destination with JMSCorrelationID set to the
 * request's JMSMessageID (the sessions select their responses by it); after the last response an
 * empty message of the same kind (no object, no text) ends the request;</li>
 * <li>a stop from the topic is answered only by the stand-in that runs that execution (every
 * stand-in listening receives it).</li>
 * </ul>
 * ActiveMQ is the broker; {@link #startBroker(String)} starts an embedded one for tries and tests.
 */
public class JmsTransport {

    /** Packages whose classes the stand-in takes out of and puts into ObjectMessages. */
    public static final String[] TRUSTED_PACKAGES = {"java", "com.torvelia.robosuite"};

    private final RequestHandler _handler;
    private final String _brokerURL;
    private final String _requestQueueName;
    private final String _multicastTopicName;
    private final ExecutorService _workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "robot-server-stand-in-jms");
        thread.setDaemon(true);
        return thread;
    });
    private Connection _connection;
    private Session _listenerSession;

    public JmsTransport(RequestHandler handler, String brokerURL, String requestQueueName,
            String multicastTopicName) {
        _handler = handler;
        _brokerURL = brokerURL;
        _requestQueueName = requestQueueName;
        _multicastTopicName = multicastTopicName;
    }

    /** Starts an embedded, non-persistent ActiveMQ broker listening on the given URL. */
    public static BrokerService startBroker(String url) throws Exception {
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(url);
        broker.start();
        return broker;
    }

    /** Connects to the broker and starts listening on the request queue and the multicast topic. */
    public synchronized void start() throws JMSException {
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(_brokerURL);
        factory.setTrustedPackages(Arrays.asList(TRUSTED_PACKAGES));
        _connection = factory.createConnection();
        _listenerSession = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        _listenerSession.createConsumer(_listenerSession.createQueue(_requestQueueName))
                .setMessageListener(message -> dispatch(message, false));
        _listenerSession.createConsumer(_listenerSession.createTopic(_multicastTopicName))
                .setMessageListener(message -> dispatch(message, true));
        _connection.start();
    }

    /** Stops taking requests, lets the running ones finish their answers (5 s at most), disconnects. */
    public synchronized void stop() {
        if (_connection == null) {
            return;
        }
        try {
            _listenerSession.close();
            _workers.shutdown();
            _workers.awaitTermination(5, TimeUnit.SECONDS);
            _connection.close();
        } catch (JMSException e) {
            // disconnecting anyway
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            _connection = null;
        }
    }

    /** Reads the request on the listener's thread and answers it on a worker of its own. */
    private void dispatch(Message message, boolean multicast) {
        try {
            boolean xml = message instanceof TextMessage;
            RQLConstruct request;
            RQLSchema schema = RQLSchemaProvider.latestSchema();
            String error = null;
            if (xml) {
                XMLRQLReader reader = new XMLRQLReader(new ByteArrayInputStream(
                        String.valueOf(((TextMessage) message).getText()).getBytes(StandardCharsets.UTF_8)));
                try {
                    request = reader.read();
                    if (reader.getSchemaOfLastConstruct() != null) {
                        schema = reader.getSchemaOfLastConstruct();
                    }
                } catch (RQLException e) {
                    request = null;
                    error = "Unable to read the request: " + e.getMessage();
                }
            } else {
                try {
                    request = (RQLConstruct) ((ObjectMessage) message).getObject();
                } catch (JMSException | ClassCastException e) {
                    request = null;
                    error = "Unable to read the request: " + e.getMessage();
                }
            }
            if (error == null && !(request instanceof RQLRequest)) {
                error = "Not a request: " + request;
            }
            if (multicast && request instanceof StopRequest
                    && !_handler.isRunning(((StopRequest) request).getExecutionId())) {
                return; // the stand-in that runs it answers
            }
            RQLRequest rqlRequest = error == null ? (RQLRequest) request : null;
            String readError = error;
            RQLSchema replySchema = schema;
            _workers.execute(() -> answer(message, xml, replySchema, rqlRequest, readError));
        } catch (JMSException e) {
            // an unreadable message: nothing to answer to
        }
    }

    /** Handles one request and sends its responses, then the empty message that ends them. */
    private void answer(Message request, boolean xml, RQLSchema schema, RQLRequest rqlRequest, String error) {
        Session session = null;
        try {
            session = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Session replySession = session;
            MessageProducer producer = session.createProducer(request.getJMSReplyTo());
            String correlationId = request.getJMSMessageID();
            ResponseSink sink = response -> {
                try {
                    producer.send(correlate(toMessage(replySession, xml, schema, response), correlationId));
                } catch (JMSException e) {
                    throw new RQLException(e);
                }
            };
            if (error != null) {
                sink.send(new ServerErrorResponse(new Date(), error));
            } else {
                _handler.handle(rqlRequest, sink);
            }
            producer.send(correlate(xml ? session.createTextMessage() : session.createObjectMessage(), correlationId));
        } catch (JMSException | RQLException e) {
            // the client or the broker went away; nothing more to do for this request
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (JMSException e) {
                    // closing anyway
                }
            }
        }
    }

    private static Message toMessage(Session session, boolean xml, RQLSchema schema, RQLResponse response)
            throws JMSException, RQLException {
        if (!xml) {
            return session.createObjectMessage(response);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        new XMLRQLWriter(out, schema).write(response);
        return session.createTextMessage(new String(out.toByteArray(), StandardCharsets.UTF_8));
    }

    private static Message correlate(Message message, String correlationId) throws JMSException {
        message.setJMSCorrelationID(correlationId);
        return message;
    }
}
