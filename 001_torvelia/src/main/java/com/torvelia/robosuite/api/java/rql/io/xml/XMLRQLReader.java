/*
 * Reads RQL messages from a byte stream one at a time and turns each into an RQLConstruct. Each
 * message is parsed as an XML document, its DTD is resolved by public ID, and the single request
 * or response element under <rql> is converted into the matching object. read() peeks one byte to
 * detect end of stream, parses one document through an adapter stream (plus a logging copy when
 * debugging is on), records the schema named by the doctype, and hands the DOM to a chain of
 * static convert methods. Those methods keep no state and build environments, robot libraries,
 * attributes, cookies and sessions from child elements. I/O and parser failures are mapped to
 * connection-lost or message-format exceptions.
 */
package com.torvelia.robosuite.api.java.rql.io.xml;

import com.torvelia.robosuite.api.java.rql.RQLProtocolException;
import com.torvelia.robosuite.api.java.rql.construct.Attribute;
import com.torvelia.robosuite.api.java.rql.construct.AttributeType;
import com.torvelia.robosuite.api.java.rql.construct.Binary;
import com.torvelia.robosuite.api.java.rql.construct.CommonRobotEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.Cookie;
import com.torvelia.robosuite.api.java.rql.construct.Cookies;
import com.torvelia.robosuite.api.java.rql.construct.CustomEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.Database;
import com.torvelia.robosuite.api.java.rql.construct.DatabaseEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.EmailMessageEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.EmbeddedFileBasedRobotLibrary;
import com.torvelia.robosuite.api.java.rql.construct.Environment;
import com.torvelia.robosuite.api.java.rql.construct.Environments;
import com.torvelia.robosuite.api.java.rql.construct.ExecuteRequest;
import com.torvelia.robosuite.api.java.rql.construct.ExecutionEvent;
import com.torvelia.robosuite.api.java.rql.construct.InputObjectEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.InternalRequest;
import com.torvelia.robosuite.api.java.rql.construct.InternalResponse;
import com.torvelia.robosuite.api.java.rql.construct.MessageEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.MultiplexingConnectionRequest;
import com.torvelia.robosuite.api.java.rql.construct.MultiplexingConnectionResponse;
import com.torvelia.robosuite.api.java.rql.construct.MultiplexingRQLConstruct;
import com.torvelia.robosuite.api.java.rql.construct.MultiplexingVirtualConnectionClosed;
import com.torvelia.robosuite.api.java.rql.construct.PingRequest;
import com.torvelia.robosuite.api.java.rql.construct.PingResponse;
import com.torvelia.robosuite.api.java.rql.construct.PrivilegedCookieAccess;
import com.torvelia.robosuite.api.java.rql.construct.RQLConstruct;
import com.torvelia.robosuite.api.java.rql.construct.RQLObject;
import com.torvelia.robosuite.api.java.rql.construct.RQLObjects;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequestFactory;
import com.torvelia.robosuite.api.java.rql.construct.RepositoryRobotLibrary;
import com.torvelia.robosuite.api.java.rql.construct.RobotErrorResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotLibrary;
import com.torvelia.robosuite.api.java.rql.construct.RobotMessageResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotOutputObjectResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotStatus;
import com.torvelia.robosuite.api.java.rql.construct.ScheduleRequest;
import com.torvelia.robosuite.api.java.rql.construct.ServerErrorResponse;
import com.torvelia.robosuite.api.java.rql.construct.ServerExecutionEventResponse;
import com.torvelia.robosuite.api.java.rql.construct.Session;
import com.torvelia.robosuite.api.java.rql.construct.ShutdownMethod;
import com.torvelia.robosuite.api.java.rql.construct.ShutdownRequest;
import com.torvelia.robosuite.api.java.rql.construct.StatusRequest;
import com.torvelia.robosuite.api.java.rql.construct.StatusResponse;
import com.torvelia.robosuite.api.java.rql.construct.StopRequest;
import com.torvelia.robosuite.api.java.rql.construct.URLFileBasedRobotLibrary;
import com.torvelia.robosuite.api.java.rql.construct.URLFolderBasedRobotLibrary;
import com.torvelia.robosuite.api.java.rql.engine.ConnectionLostException;
import com.torvelia.robosuite.api.java.rql.engine.remote.socket.SocketUtil;
import com.torvelia.robosuite.api.java.rql.io.RQLMessageFormatException;
import com.torvelia.robosuite.api.java.rql.io.RQLReader;
import com.torvelia.robosuite.api.java.util.DOMUtil;
import com.torvelia.robosuite.api.java.util.Debug;
import com.torvelia.robosuite.api.java.util.LocaleAndTimeZoneIndependentDateUtil;
import com.torvelia.robosuite.api.java.util.SerializationUtil;
import com.torvelia.robosuite.api.java.util.XMLParserException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Each instance reads from one stream for its whole life. The only state kept between calls is the
 * schema of the last document that was parsed.
 */
public class XMLRQLReader implements RQLReader {

    /**
     * Logging in this class happens only when isOn() reports that debugging is enabled; the
     * logging stream itself is created only under that condition.
     */
    private static final Debug _DEBUG = Debug.getDebug(XMLRQLReader.class);

    /**
     * Resolves external entities, including the DTD named in each document's doctype, by looking
     * up the public ID in RQLSchemaProvider and returning that schema's stream. The system ID is
     * not used.
     */
    private static final EntityResolver ENTITY_RESOLVER = new EntityResolver() {
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(RQLSchemaProvider.findByPublicID(publicId).getInputStream());
        }
    };

    /**
     * The buffered stream that every read() call consumes. It must support mark/reset because
     * canRead peeks at a byte before each document.
     */
    private final InputStream _in;

    /**
     * Will be <CODE>null</CODE> if no <CODE>RQLConstruct</CODE> has been read yet.
     */
    private RQLSchema _schemaOfLastConstruct;

    /**
     * Parses one XML document from the stream, using ENTITY_RESOLVER so the DTD comes from the
     * schema provider.
     */
    private static Document readDOMDocument(InputStream in)
        throws RQLProtocolException, IOException, XMLParserException {
        return DOMUtil.parseDocument(new InputSource(in), ENTITY_RESOLVER);
    }

    /**
     * @param doc The &lt;rql&gt; DOM document to parse.
     */
    private static RQLConstruct parseDOMDocument(Document doc)
        throws RQLMessageFormatException {
        // Conversion only; by this point read() has already parsed the document and recorded its
        // schema.
        return convert(doc);
    }

    /**
     * Starts conversion at the <rql> root, with no multiplexing wrapper seen yet.
     */
    private static RQLConstruct convert(Document document)
        throws RQLMessageFormatException {
        // The document element should be the root element of the request
        Element rqlElement = DOMUtil.childElement(document, "rql");
        return convert(rqlElement, false);
    }

    /**
     * Dispatches on the child element of an <rql> or <multiplexing-wrapper> element, testing names
     * in a fixed order and returning the first match. If several known children were present, only
     * the earliest in this order would be converted. alreadyMultiplexing is true only when
     * converting a wrapper's contents, which limits wrapping to one level.
     */
    private static RQLConstruct convert(Element rqlElement, boolean alreadyMultiplexing) throws RQLMessageFormatException {

        Element e1;

        e1 = DOMUtil.childElement(rqlElement, "multiplexing-connection-request");
        if (e1 != null) {
            return convertMultiplexingConnectionRequest();
        }

        e1 = DOMUtil.childElement(rqlElement, "multiplexing-connection-response");
        if (e1 != null) {
            return convertMultiplexingConnectionResponse(e1);
        }

        e1 = DOMUtil.childElement(rqlElement, "multiplexing-virtual-connection-closed");
        if (e1 != null) {
            return convertMultiplexingVirtualConnectionClosed(e1);
        }

        // A wrapper carries a mux-id attribute and wraps one inner construct, found by recursing
        // into the wrapper element. Example: <rql><multiplexing-wrapper
        // mux-id="7"><ping/></multiplexing-wrapper></rql> becomes MultiplexingRQLConstruct("7",
        // PingRequest). A second wrapper inside that one is rejected here.
        e1 = DOMUtil.childElement(rqlElement, "multiplexing-wrapper");
        if (e1 != null) {
            if (alreadyMultiplexing) {
                throw new RQLMessageFormatException("Nested <multiplexing-wrapper>'s not allowed");
            } else {
                String muxId = e1.getAttribute("mux-id");
                return new MultiplexingRQLConstruct(muxId, convert(e1, true));
            }
        }

        // handle the regular requests and responses
        e1 = DOMUtil.childElement(rqlElement, "execute");
        if (e1 != null) {
            return convertExecuteRequest(e1);
        }

        e1 = DOMUtil.childElement(rqlElement, "schedule");
        if (e1 != null) {
            return convertScheduleRequest(e1);
        }

        e1 = DOMUtil.childElement(rqlElement, "stop");
        if (e1 != null) {
            return convertStopRequest(e1);
        }

        e1 = DOMUtil.childElement(rqlElement, "server-event");
        if (e1 != null) {
            return convertServerEvent(e1);
        }

        e1 = DOMUtil.childElement(rqlElement, "server-error");
        if (e1 != null) {
            return convertServerError(e1);
        }

        e1 = DOMUtil.childElement(rqlElement, "robot-object");
        if (e1 != null) {
            return convertRobotObject(e1);
        }

        e1 = DOMUtil.childElement(rqlElement, "robot-message");
        if (e1 != null) {
            return convertRobotMessage(e1);
        }

        e1 = DOMUtil.childElement(rqlElement, "robot-error");
        if (e1 != null) {
            return convertRobotError(e1);
        }

        e1 = DOMUtil.childElement(rqlElement, "ping");
        if (e1 != null) {
            return convertPingRequest(e1);
        }

        e1 = DOMUtil.childElement(rqlElement, "ping-response");
        if (e1 != null) {
            return convertPingResponse(e1);
        }

        e1 = DOMUtil.childElement(rqlElement, "internal-request");
        if (e1 != null) {
            return convertInternalRequest(e1);
        }

        e1 = DOMUtil.childElement(rqlElement, "internal-response");
        if (e1 != null) {
            return convertInternalResponse(e1);
        }

        e1 = DOMUtil.childElement(rqlElement, "shutdown");
        if (e1 != null) {
            return convertShutdownRequest(e1);
        }

        e1 = DOMUtil.childElement(rqlElement, "status-response");
        if (e1 != null) {
            return convertStatusResponse(e1);
        }

        e1 = DOMUtil.childElement(rqlElement, "status-request");
        if (e1 != null) {
            return convertStatusRequest(e1);
        }

        // This should never happen as long as this code validated against the
        // RQL schema...
        throw new RQLMessageFormatException("Unknown RQL request/response type! " + rqlElement.getFirstChild().getNodeName());
    }

    /**
     * Builds the reply to a multiplexing handshake. The succes flag is read as a boolean, message
     * is optional and trimmed, and time is parsed as a date.
     */
    private static RQLConstruct convertMultiplexingConnectionResponse(Element element) {
        boolean succes = DOMUtil.childElementContentAsBoolean(element, "succes");
        String errorMessage = null;
        Element msg = DOMUtil.childElement(element, "message");
        if (msg != null) {
            errorMessage = contentTrimmed(msg);
        }

        Date date = childElementContentAsDate(element, "time");
        return new MultiplexingConnectionResponse(succes, errorMessage, date);
    }

    /**
     * The request carries no data, so the element itself is not consulted.
     */
    private static RQLConstruct convertMultiplexingConnectionRequest() {
        return new MultiplexingConnectionRequest();
    }

    /**
     * The only content is the time at which the virtual connection closed.
     */
    private static RQLConstruct convertMultiplexingVirtualConnectionClosed(Element element) {
        Date date = childElementContentAsDate(element, "time");
        return new MultiplexingVirtualConnectionClosed(date);
    }

    /**
     * Builds an execute request from robot-url (trimmed), an optional robot-library, the
     * environments list and optional client details. Each client detail defaults to null when its
     * child is absent.
     */
    private static ExecuteRequest convertExecuteRequest(Element element) throws RQLMessageFormatException {
        String robotURL = DOMUtil.childElementContent(element, "robot-url").trim();

        RobotLibrary robotLibrary = convertRobotLibrary(DOMUtil.childElement(element, "robot-library"));

        // Every element child of <environments> is converted by tag name, and whitespace text
        // between them is skipped by the instanceof test. An element name that convertEnvironment
        // does not list adds a null entry to the list.
        Element environmentsElement = DOMUtil.childElement(element, "environments");
        List<Environment> environments = new ArrayList<Environment>();
        NodeList environmentNodes = environmentsElement.getChildNodes();
        for (int i = 0; i < environmentNodes.getLength(); i++) {
            Node n = environmentNodes.item(i);
            if (n instanceof Element) {
                environments.add(convertEnvironment((Element) n));
            }
        }

        String ipAddress = DOMUtil.childElementContent(element, "ip-address", null);
        String hostName = DOMUtil.childElementContent(element, "host-name", null);
        String username = DOMUtil.childElementContent(element, "username", null);
        String password = DOMUtil.childElementContent(element, "password", null);
        String projectName = DOMUtil.childElementContent(element, "project-name", null);
        String executionId = DOMUtil.childElementContent(element, "execution-id", null);

        // RQLRequestFactory takes the host name before the IP address, the reverse of the order in
        // which they are read above.
        return RQLRequestFactory.createExecuteRequest(robotURL, robotLibrary, new Environments(environments), hostName,
                ipAddress, username, password, projectName, executionId);
    }

    /**
     * Builds a schedule from an optional schedule-id and the element children of <executes>. Each
     * such child is parsed as an execute request whatever its tag name, in document order.
     */
    private static ScheduleRequest convertScheduleRequest(Element element) throws RQLMessageFormatException {
        String scheduleId = DOMUtil.childElementContent(element, "schedule-id", null);

        Element executesElement = DOMUtil.childElement(element, "executes");
        List<ExecuteRequest> executeRequests = new ArrayList<ExecuteRequest>();
        NodeList executeNodes = executesElement.getChildNodes();
        for (int i = 0; i < executeNodes.getLength(); i++) {
            Node executeNode = executeNodes.item(i);
            if (executeNode instanceof Element) {
                executeRequests.add(convertExecuteRequest((Element) executeNode));
            }
        }
        return new ScheduleRequest(executeRequests, scheduleId);
    }

    /**
     * @param environmentElement The environment DOM element from which to construct the Environment.
     */
    public static Environment convertEnvironment(Element environmentElement) throws RQLMessageFormatException {
        // Selects the environment kind by tag name. Names of retired kinds throw
        // RQLMessageFormatException, while a name not listed at all returns null instead of
        // failing.
        String elementName = environmentElement.getNodeName();
        if ("custom-env".equals(elementName)) {
            return convertGenericEnvironment(environmentElement);
        } else if ("common-env".equals(elementName)) {
            return convertCommonRobotEnvironment(environmentElement);
        } else if ("simple-robot-info-env".equals(elementName)) {
            throw new RQLMessageFormatException("SimpleRobotInfoEnvironment is no " + "longer supported.");
        } else if ("database-robot-info-env".equals(elementName)) {
            throw new RQLMessageFormatException("DatabaseRobotInfoEnvironment is " + "no longer supported.");
        } else if ("database-storage-env".equals(elementName)) {
            throw new RQLMessageFormatException("DatabaseStorageEnvironment is no longer " + "supported.");
        } else if ("file-storage-env".equals(elementName)) {
            throw new RQLMessageFormatException("FileStorageEnvironment is no longer supported.");
        } else if ("multiple-files-storage-env".equals(elementName)) {
            throw new RQLMessageFormatException("MultipleFilesStorageEnvironment is no " + "longer supported.");
        } else if ("email-message-env".equals(elementName)) {
            return convertEmailMessageEnvironment(environmentElement);
        } else if ("database-message-env".equals(elementName)) {
            throw new RQLMessageFormatException("DatabaseMessageEnvironment is no " + "longer supported.");
        } else if ("file-message-env".equals(elementName)) {
            throw new RQLMessageFormatException("FileMessageEnvironment is no longer " + "supported.");
        } else if ("aggregate-message-env".equals(elementName)) {
            throw new RQLMessageFormatException("AggregateMessageEnvironment is no " + "longer supported.");
        } else if ("input-object-env".equals(elementName)) {
            return convertInputObjectEnvironment(environmentElement);
        } else if ("database-env".equals(elementName)) {
            return convertDatabaseEnvironment(environmentElement);
        } else {
            return null;
        }
    }

    /**
     * Builds a CustomEnvironment subtype by reflection. The class attribute names the class, and
     * the <property> descendants supply the Properties passed to its constructor.
     */
    private static CustomEnvironment convertGenericEnvironment(Element element) throws RQLMessageFormatException {

        Properties properties = new Properties();

        // getElementsByTagName matches descendants at any depth, in document order. For a repeated
        // property name setProperty keeps the last value, and a property with no content gets the
        // empty-string default.
        NodeList propertyElements = element.getElementsByTagName("property");
        for (int i = 0; i < propertyElements.getLength(); i++) {
            Element propertyElement = (Element) propertyElements.item(i);
            String name = propertyElement.getAttribute("name");
            String value = DOMUtil.content(propertyElement, "");
            properties.setProperty(name, value);
        }

        String className = element.getAttribute("class");
        CustomEnvironment environment;

        try {
            // Loading with initialize set to false lets the subtype check below reject a class
            // before any of its static initialisers run.
            Class<?> genericEnvironmentClass = Class.forName(className, false, XMLRQLReader.class.getClassLoader());
            if (!CustomEnvironment.class.isAssignableFrom(genericEnvironmentClass)) {
                throw new RQLMessageFormatException("Unable to instantiate custom environment");
            }

            // getConstructor finds only a public constructor taking exactly one Properties
            // argument; a class without one ends in NoSuchMethodException.
            Constructor constructor = genericEnvironmentClass.getConstructor(Properties.class);

            environment = (CustomEnvironment) constructor.newInstance(properties);

        } catch (ClassNotFoundException e) {
            throw new RQLMessageFormatException("Unable to instantiate custom environment", e);
        } catch (IllegalAccessException e) {
            throw new RQLMessageFormatException("Unable to instantiate custom environment", e);
        } catch (NoSuchMethodException e) {
            throw new RQLMessageFormatException("Unable to instantiate custom environment", e);
        } catch (InvocationTargetException e) {
            throw new RQLMessageFormatException("Unable to instantiate custom environment", e);
        } catch (InstantiationException e) {
            throw new RQLMessageFormatException("Unable to instantiate custom environment", e);
        }

        return environment;
    }

    /**
     * Each <object> child becomes an RQLObject named by its name attribute, with its attributes
     * converted by convertAttributes. With no objects the environment holds an empty list.
     */
    private static InputObjectEnvironment convertInputObjectEnvironment(Element element) {
        List<RQLObject> objects = new ArrayList<RQLObject>();
        for (Element objectElement : DOMUtil.childElements(element, "object")) {

            String name = objectElement.getAttribute("name");
            List<Attribute> attributes = convertAttributes(objectElement);
            objects.add(new RQLObject(name, attributes));
        }

        return new InputObjectEnvironment(new RQLObjects(objects));
    }

    /**
     * Each limit is optional; a missing child takes the default given as the last argument. For
     * example, no <max-time-object> gives 600, and no <max-emails> gives -1.
     */
    private static CommonRobotEnvironment convertCommonRobotEnvironment(Element element) {

        boolean bypassObjectRefinder = DOMUtil.childElementContentAsBoolean(element, "bypass-model-done-filter", false);
        int maxTimeTotal = DOMUtil.childElementContentAsInt(element, "max-time-total", 86400);
        int maxTimeObject = DOMUtil.childElementContentAsInt(element, "max-time-object", 600);
        int minNumObjects = DOMUtil.childElementContentAsInt(element, "min-num-objects", 1);
        int maxNumObjects = DOMUtil.childElementContentAsInt(element, "max-num-objects", 1000000);
        boolean stopRobotWhenMaxObject = DOMUtil.childElementContentAsBoolean(element, "stop-robot-when-max-object", false);
        int maxEmails = DOMUtil.childElementContentAsInt(element, "max-emails", -1);
        int maxJavaScriptInstructions = DOMUtil.childElementContentAsInt(element, "max-javascript-instructions", -1);
        int maxHttpRequests = DOMUtil.childElementContentAsInt(element, "max-http-requests", -1);
        int maxLoadedBytes = DOMUtil.childElementContentAsInt(element, "max-loaded-bytes", -1);
        int maxExecutedSteps = DOMUtil.childElementContentAsInt(element, "max-executed-steps", -1);
        boolean stopIfClientDies = DOMUtil.childElementContentAsBoolean(element, "stop-if-client-dies", false);
        boolean stopOnApiException = DOMUtil.childElementContentAsBoolean(element, "stop-on-api-exception", false);

        // The constructor expects stopOnApiException before stopIfClientDies, the opposite of the
        // order in which the two are read above. Swapping these arguments would silently exchange
        // the two settings.
        return new CommonRobotEnvironment(bypassObjectRefinder, maxTimeTotal, maxTimeObject, minNumObjects, maxNumObjects, stopRobotWhenMaxObject,
                maxEmails, maxJavaScriptInstructions, maxHttpRequests, maxLoadedBytes, maxExecutedSteps, stopOnApiException, stopIfClientDies);
    }

    /**
     * Both values are the trimmed text of their child elements.
     */
    private static EmailMessageEnvironment convertEmailMessageEnvironment(Element element) {
        String emailAddress = childElementContentTrimmed(element, "email-address");
        String mailServer = childElementContentTrimmed(element, "mail-server");
        return new EmailMessageEnvironment(emailAddress, mailServer);
    }

    /**
     * Converts and returns a MessageEnvironment instance from the specified "message environment" DOM element. Only
     * <CODE>EmailMessageEnvironment</CODE> is still supported.
     *
     * @param element The "message environment" DOM element to convert.
     * @exception RQLMessageFormatException If the specified "message environment" DOM element is no longer supported or wasn't recognized.
     */
    private static MessageEnvironment convertMessageEnvironmentElement(Element element) throws RQLMessageFormatException {
        String elementName = element.getNodeName();
        if (elementName.equals("database-message-env")) {
            throw new RQLMessageFormatException("DatabaseMessageEnvironment is no longer supported.");
        }
        if (elementName.equals("email-message-env")) {
            return convertEmailMessageEnvironment(element);
        }
        if (elementName.equals("file-message-env")) {
            throw new RQLMessageFormatException("FileMessageEnvironment is no longer supported.");
        }
        if (elementName.equals("aggregate-message-env")) {
            throw new RQLMessageFormatException("AggregateMessageEnvironment is no longer supported.");
        }

        // Unlike convertEnvironment, a name not listed here is an error rather than a null result.
        throw new RQLMessageFormatException("Unknown message environment type: " + elementName);
    }

    /**
     * Treats every child node of the element as one database description. Name, type, host,
     * schema, username, password and the two connection limits are read from its children, and
     * each Database is added in child order.
     */
    private static DatabaseEnvironment convertDatabaseEnvironment(Element element) throws RQLMessageFormatException {

        DatabaseEnvironment databaseEnvironment = new DatabaseEnvironment();

        for (Node databaseNode = element.getFirstChild(); databaseNode != null; databaseNode = databaseNode.getNextSibling()) {

            // The two connection limits use the overload without a default, so they are expected
            // in every database description.
            Database database = new Database(DOMUtil.childElementContent(databaseNode, "name"),
                    DOMUtil.childElementContent(databaseNode, "type"), DOMUtil.childElementContent(databaseNode, "host"), DOMUtil.childElementContent(
                    databaseNode, "schema"), DOMUtil.childElementContent(databaseNode, "username"), DOMUtil.childElementContent(databaseNode, "password"),
                    DOMUtil.childElementContentAsInt(databaseNode, "max-active-connections"),
                    DOMUtil.childElementContentAsInt(databaseNode, "max-idle-connections"));

            databaseEnvironment.add(database);
        }
        return databaseEnvironment;
    }

    /**
     * Return the RobotLibrary object completely populated from the information in the robotLibrary DOM element.
     *
     * @param robotLibraryElement DOM element describing the RobotLibrary in terms of the RQL XML Schema, or null.
     */
    private static RobotLibrary convertRobotLibrary(Element robotLibraryElement) {
        // A request without <robot-library> gets null, which convertExecuteRequest passes on to
        // the factory.
        if (robotLibraryElement == null) {
            return null;
        }

        // The separate alternative robot libraries should be exclusive, so
        // just parse each to see what we've got

        // (1) look for a default-robot-library
        if (DOMUtil.childElement(robotLibraryElement, "default-robot-library") != null) {
            // Returns the shared default library constant rather than a new object.
            return RQLRequestFactory.DEFAULT_ROBOT_LIBRARY;
        }

        // (2) try to parse an embedded-file-robot-library
        Element embeddedPackedRobotLibraryElement = DOMUtil.childElement(robotLibraryElement, "embedded-file-robot-library");
        if (embeddedPackedRobotLibraryElement != null) {
            // Trim surrounding whitespace from the base64 element content
            String base64 = contentTrimmed(embeddedPackedRobotLibraryElement);

            // The trimmed base64 text is wrapped in Binary as it is.
            return new EmbeddedFileBasedRobotLibrary(new Binary(base64));
        }

        // (3) try to parse a url-file-robot-library
        Element urlReferencePackedRobotLibraryElement = DOMUtil.childElement(robotLibraryElement, "url-file-robot-library");
        if (urlReferencePackedRobotLibraryElement != null) {
            String url = null;
            url = contentTrimmed(urlReferencePackedRobotLibraryElement);
            // cache-timeout is optional here. When present it must parse as an int, or
            // Integer.parseInt throws NumberFormatException; when absent the one-argument
            // constructor is used.
            if (urlReferencePackedRobotLibraryElement.hasAttribute("cache-timeout")) {
                return new URLFileBasedRobotLibrary(url, Integer.parseInt(urlReferencePackedRobotLibraryElement.getAttribute("cache-timeout")));
            } else {
                return new URLFileBasedRobotLibrary(url);
            }
        }

        // (4) try to parse a url-folder-robot-library
        Element directoryBasedRobotLibraryElement = DOMUtil.childElement(robotLibraryElement, "url-folder-robot-library");
        if (directoryBasedRobotLibraryElement != null) {
            String directoryName = null;
            directoryName = contentTrimmed(directoryBasedRobotLibraryElement);
            return new URLFolderBasedRobotLibrary(directoryName);
        }

        // (5) try to parse a repository-robot-library
        Element repositoryRobotLibraryElement = DOMUtil.childElement(robotLibraryElement, "repository-robot-library");
        if (repositoryRobotLibraryElement != null) {
            String url = repositoryRobotLibraryElement.getAttribute("repository-url");
            String projectName = repositoryRobotLibraryElement.getAttribute("project-name");
            // cache-timeout is read without a presence check, so a missing or non-numeric
            // attribute makes Long.parseLong throw NumberFormatException.
            long cacheTimeout = Long.parseLong(repositoryRobotLibraryElement.getAttribute("cache-timeout"));

            // hasAttribute separates an absent username or password from an empty one, so absent
            // credentials reach RepositoryRobotLibrary as null.
            String user = null;
            if (repositoryRobotLibraryElement.hasAttribute("username")) {
                user = repositoryRobotLibraryElement.getAttribute("username");
            }

            String pass = null;
            if (repositoryRobotLibraryElement.hasAttribute("password")) {
                pass = repositoryRobotLibraryElement.getAttribute("password");
            }

            return new RepositoryRobotLibrary(url, projectName, cacheTimeout, user, pass);
        }

        // This should never execute as long as the RQLSchema and the code
        // parsing it stays in sync.
        return null;
    }

    /**
     * @param stopRequestElement The <stop>...</stop> element of this request.
     */
    private static StopRequest convertStopRequest(Element stopRequestElement) {
        // execution-id is trimmed, while the optional client details pass untrimmed and default to
        // null. The factory again takes the host name before the IP address.
        String executionId = childElementContentTrimmed(stopRequestElement, "execution-id");
        String ipAddress = DOMUtil.childElementContent(stopRequestElement, "ip-address", null);
        String hostName = DOMUtil.childElementContent(stopRequestElement, "host-name", null);
        String username = DOMUtil.childElementContent(stopRequestElement, "username", null);
        String password = DOMUtil.childElementContent(stopRequestElement, "password", null);
        return RQLRequestFactory.createStopRequest(executionId, hostName, ipAddress, username, password);
    }

    /**
     * Convert a ServerExecutionEventResponse from a server-event element with an event-type attribute and time and execution-id children.
     *
     * @param serverEventElement The <server-event>...</server-event> element of this response.
     */
    private static ServerExecutionEventResponse convertServerEvent(Element serverEventElement) {
        // The event-type attribute is converted by ExecutionEvent.parseExecutionEvent. The time
        // and execution-id children are read without defaults, and the id is trimmed.
        String eventTypeStr = serverEventElement.getAttribute("event-type");
        Date date = childElementContentAsDate(serverEventElement, "time");
        ExecutionEvent event = ExecutionEvent.parseExecutionEvent(eventTypeStr);
        String executionId = DOMUtil.childElementContent(serverEventElement, "execution-id").trim();

        return new ServerExecutionEventResponse(date, event, executionId);
    }

    /**
     * The message is taken untrimmed, unlike the ids and URLs elsewhere in this reader.
     */
    private static ServerErrorResponse convertServerError(Element element) {

        String message = DOMUtil.childElementContent(element, "message");

        Date date = childElementContentAsDate(element, "time");

        return new ServerErrorResponse(date, message);
    }

    /**
     * Robot output carries the trimmed robot URL and execution id, numeric robot and run ids, a
     * time, and one <object> child converted to an RQLObject with its attributes.
     */
    private static RobotOutputObjectResponse convertRobotObject(Element element) {

        String robotURL = DOMUtil.childElementContent(element, "robot-url").trim();
        int robotID = DOMUtil.childElementContentAsInt(element, "robot-id");
        int robotRunId = DOMUtil.childElementContentAsInt(element, "robot-run-id");
        String executionId = DOMUtil.childElementContent(element, "execution-id").trim();
        Date date = childElementContentAsDate(element, "time");

        Element objectElement = DOMUtil.childElement(element, "object");
        String objectName = objectElement.getAttribute("name");
        RQLObject outputObject = new RQLObject(objectName, convertAttributes(objectElement));

        // The response constructor takes the run id before the robot id.
        return new RobotOutputObjectResponse(date, robotURL, executionId, robotRunId, robotID, outputObject);
    }

    /**
     * The internal-object child holds a base64-encoded serialized Java object that
     * convertInternalObject restores; host name and IP address are optional.
     */
    private static InternalRequest convertInternalRequest(Element internalRequestElement) throws RQLMessageFormatException {
        Element internalObjectElement = DOMUtil.childElement(internalRequestElement, "internal-object");
        Object internalObject = convertInternalObject(internalObjectElement);
        String ipAddress = DOMUtil.childElementContent(internalRequestElement, "ip-address", null);
        String hostName = DOMUtil.childElementContent(internalRequestElement, "host-name", null);
        return RQLRequestFactory.createInternalRequest(internalObject, hostName, ipAddress);
    }

    /**
     * Decodes the object the same way as the request, plus a time read without a default.
     */
    private static InternalResponse convertInternalResponse(Element internalRequestElement) throws RQLMessageFormatException {
        Element internalObjectElement = DOMUtil.childElement(internalRequestElement, "internal-object");
        Object internalObject = convertInternalObject(internalObjectElement);
        Date time = childElementContentAsDate(internalRequestElement, "time");
        return new InternalResponse(internalObject, time);
    }

    /**
     * A ping request has only optional client details; as elsewhere, the factory takes the host
     * name first.
     */
    private static PingRequest convertPingRequest(Element pingRequest) {
        String ipAddress = DOMUtil.childElementContent(pingRequest, "ip-address", null);
        String hostName = DOMUtil.childElementContent(pingRequest, "host-name", null);
        return RQLRequestFactory.createPingRequest(hostName, ipAddress);
    }

    /**
     * Converts a single element shutdown request into a ShutdownRequest object.
     *
     * @param element Element to use to populate resulting ShutdownRequest.
     */
    private static ShutdownRequest convertShutdownRequest(Element element) throws RQLMessageFormatException {
        String ipAddress = DOMUtil.childElementContent(element, "ip-address", null);
        String hostName = DOMUtil.childElementContent(element, "host-name", null);
        String userName = DOMUtil.childElementContent(element, "username", null);
        String password = DOMUtil.childElementContent(element, "password", null);
        // shutdown-method has no default and must be an integer. shutdown-timeout defaults to the
        // string -1, so a missing timeout parses to -1.
        int methodRaw = Integer.parseInt(DOMUtil.childElementContent(element, "shutdown-method"));
        int timeout = Integer.parseInt(DOMUtil.childElementContent(element, "shutdown-timeout", "-1"));

        // fromInt returning null marks an integer outside the known methods, which is reported as
        // a format error that includes the raw value.
        ShutdownMethod method = ShutdownMethod.fromInt(methodRaw);
        if (method == null) {
            throw new RQLMessageFormatException("shutdown-method with a value of " + methodRaw + " is not a valid");
        } else {
            return new ShutdownRequest(method, timeout, hostName, ipAddress, userName, password);
        }
    }

    /**
     * Converts a status request element to a StatusRequest object.
     *
     * @param element Element to convert.
     */
    private static RQLConstruct convertStatusRequest(Element element) {
        // Only optional client details; absent ones become null.
        String ipAddress = DOMUtil.childElementContent(element, "ip-address", null);
        String hostName = DOMUtil.childElementContent(element, "host-name", null);
        String user = DOMUtil.childElementContent(element, "username", null);
        String pass = DOMUtil.childElementContent(element, "password", null);
        return new StatusRequest(hostName, ipAddress, user, pass);
    }

    /**
     * Converts an RQL DOM status response element into a <CODE>StatusResponse</CODE> object.
     *
     * @param responseElement The element to be converted (should have the same name as <CODE>status-response</CODE>.
     * @return The converted object.
     */
    private static RQLConstruct convertStatusResponse(Element responseElement) {
        // Each <robot-status> child becomes a RobotStatus backed by a map from attribute name to
        // converted value.
        ArrayList<RobotStatus> robotStatuses = new ArrayList<RobotStatus>();
        Date time = childElementContentAsDate(responseElement, "time");
        RobotStatus status;
        Element statuses = DOMUtil.childElement(responseElement, "robot-statuses");
        List<Element> list = DOMUtil.childElements(statuses, "robot-status");
        Attribute attribute = null;
        for (Element items : list) {
            AbstractMap<String, Object> map = new HashMap<String, Object>();
            // Walks the status element's children directly, skipping non-element nodes such as
            // whitespace, and treats every element child as an attribute. If two share a name, the
            // later one replaces the earlier in the map.
            for (Node item = items.getFirstChild(); item != null; item = item.getNextSibling()) {
                if (!(item instanceof Element)) {
                    continue;
                }
                attribute = convertAttribute((Element) item);
                String key = attribute.getName();
                map.put(key, attribute.getValue());
            }
            status = new RobotStatus(map);
            robotStatuses.add(status);
        }
        return new StatusResponse(robotStatuses, time);
    }

    /**
     * Converts a ping response node into a object.
     *
     * @param element DOM representation of a ping response node.
     * @return a PingResponse object.
     */
    private static PingResponse convertPingResponse(Element element) {

        // Most fields have no fallback: the status attribute and the numeric children must parse,
        // or parseInt/parseLong throws NumberFormatException. Only ip-address has a default when
        // its child is absent.
        Date time = childElementContentAsDate(element, "time");
        int status = Integer.parseInt(element.getAttribute("status"));
        String roboSuiteVersion = DOMUtil.childElementContent(element, "robosuite-version").trim();
        String ipAddress = DOMUtil.childElementContent(element, "ip-address", "").trim();
        int maxRobots = Integer.parseInt(DOMUtil.childElementContent(element, "max-concurrent-robots"));
        int maxQueue = Integer.parseInt(DOMUtil.childElementContent(element, "max-queue-size"));
        String instanceId = DOMUtil.childElementContent(element, "instance-id");

        // Both <execution-ids> and <queued-ids> list <execution-id> children. Their untrimmed text
        // goes into hash sets, so duplicates collapse and document order is not kept.
        Element ids = DOMUtil.childElement(element, "execution-ids");

        List idList = DOMUtil.childElements(ids, "execution-id");

        Set<String> runningIds = new HashSet<String>(idList.size());

        Iterator itr = idList.iterator();
        while (itr.hasNext()) {
            runningIds.add(DOMUtil.content((Element) itr.next()));
        }

        ids = DOMUtil.childElement(element, "queued-ids");

        idList = DOMUtil.childElements(ids, "execution-id");

        Set<String> queuedExecutionIds = new HashSet<String>(idList.size());

        itr = idList.iterator();
        while (itr.hasNext()) {
            queuedExecutionIds.add(DOMUtil.content((Element) itr.next()));
        }

        String licenseType = DOMUtil.childElementContent(element, "license-type");

        long uptime = Long.parseLong(DOMUtil.childElementContent(element, "uptime"));

        String commandLine = DOMUtil.childElementContent(element, "commandLine");

        long maxJVMMemory = Long.parseLong(DOMUtil.childElementContent(element, "max-jvm-mem"));

        int cpuCount = Integer.parseInt(DOMUtil.childElementContent(element, "cpu-count"));

        // Boolean.parseBoolean yields true only for the text true, in any letter case; any other
        // text is read as false.
        boolean memoryUsageAboveThreshold = Boolean.parseBoolean(DOMUtil.childElementContent(element, "memory-usage-above-threshold"));
        String settingsId = DOMUtil.childElementContent(element, "settings-id");

        // kcu-points is either the word unlimited, stored as null, or a number. For example,
        // unlimited gives null and 250 gives Integer 250. The word is compared against the raw,
        // untrimmed content.
        String kcuPointsString = DOMUtil.childElementContent(element, "kcu-points");
        Integer kcuPoints = "unlimited".equals(kcuPointsString) ? null : Integer.valueOf(DOMUtil.childElementContentAsInt(element, "kcu-points"));

        int portId = DOMUtil.childElementContentAsInt(element, "port");
        // The last two constructor arguments are fixed values rather than read from the message.
        return new PingResponse(time, roboSuiteVersion, ipAddress, status, maxRobots, maxQueue, instanceId, runningIds, queuedExecutionIds, licenseType,
                uptime, commandLine, maxJVMMemory, cpuCount, memoryUsageAboveThreshold, settingsId, kcuPoints, portId, true, 5);
    }

    /**
     * Converts the internal object DOM element into an object instance by deserializing its base64 content.
     *
     * @param internalObjectElement The internal-object element from which to construct the object instance.
     * @exception RQLMessageFormatException If the object in the specified DOM element could not be deserialized.
     */
    private static Object convertInternalObject(Element internalObjectElement) throws RQLMessageFormatException {

        // The base64 text is trimmed before decoding, so whitespace around it in the element does
        // not reach the decoder.
        try {
            String base64 = contentTrimmed(internalObjectElement);
            return SerializationUtil.deserializeFromBase64(base64);
        } catch (ClassNotFoundException | ObjectStreamException e) {
            if (_DEBUG.isOn()) {
                _DEBUG.log("Could not deserialize object", e);
            }
            throw new RQLMessageFormatException("Could not deserialize object", e);
        }
    }

    /**
     * Converts the attribute children of an object DOM element to a list of Attribute instances.
     *
     * @param objectElement The object DOM element to convert.
     */
    public static List<Attribute> convertAttributes(Element objectElement) {

        // Each child named attribute is converted by convertAttribute and appended to the list. An
        // object with no such children yields an empty list.
        List<Attribute> attributes = new ArrayList<Attribute>();
        Element attributeElement = null;
        for (Iterator i = DOMUtil.childElements(objectElement, "attribute").iterator(); i.hasNext();) {
            attributeElement = (Element) i.next();
            attributes.add(convertAttribute(attributeElement));
        }
        return attributes;
    }

    /**
     * Converts a attribute element to an Attribute object
     *
     * @param element DOM representation for the attribute.
     */
    private static Attribute convertAttribute(Element element) {

        // The value is the first element child, and its tag name is the value type. Example:
        // <attribute name="p"><t nil="true"/></attribute> gives Attribute("p", null, "t"). Without
        // nil, the same element gives its text, or an empty string if it has none.
        Element valueElement = getFirstChildElement(element);
        String name = element.getAttribute("name");
        String type = valueElement.getNodeName();
        String nil = valueElement.getAttribute("nil");

        // Boolean.valueOf ignores case, so nil="TRUE" also marks a null value. Any other text
        // means the value is not null.
        boolean isNull = nil != null && Boolean.valueOf(nil);
        // Session and cookie values are structured, so they are built from their child elements
        // and use the two-argument Attribute constructor. All other types keep their raw,
        // untrimmed text.
        if (!isNull) {
            if (AttributeType.SESSION.getTypeName().equals(type)) {
                return new Attribute(name, convertSession(valueElement));
            } else if (AttributeType.COOKIES.getTypeName().equals(type)) {
                return new Attribute(name, convertCookies(valueElement));
            }
        }

        return isNull ? new Attribute(name, null, type) : new Attribute(name, DOMUtil.content(valueElement, ""), type);
    }

    /**
     * Convert a <session> element to a <code>Session</code> object.
     */
    private static Session convertSession(Element element) {
        // document and authentications are optional base64 payloads wrapped in Binary, and
        // document-url and referrer-url are optional. timestamp has no default and must parse as a
        // date.
        Binary document = childElementContentBinary(element, "document", null);
        String documentURL = DOMUtil.childElementContent(element, "document-url", null);
        String referrerURL = DOMUtil.childElementContent(element, "referrer-url", null);
        Cookies cookies = convertCookies(DOMUtil.childElement(element, "cookies"));
        Binary authentications = childElementContentBinary(element, "authentications", null);
        Date timestamp = childElementContentAsDate(element, "timestamp");

        return new Session(document, documentURL, referrerURL, cookies, authentications, timestamp);

    }

    /**
     * Returns defaultValue when the child is absent; otherwise wraps its untrimmed text in a
     * Binary.
     */
    private static Binary childElementContentBinary(Element element, String tagName, Binary defaultValue) {
        String content = DOMUtil.childElementContent(element, tagName, null);
        return content != null ? new Binary(content) : defaultValue;
    }

    /**
     * Every <cookie> child becomes a Cookie; with none, the result wraps an empty list.
     */
    private static Cookies convertCookies(Element cookiesElement) {
        List<Cookie> cookies = new ArrayList<Cookie>();
        for (Iterator i = DOMUtil.childElements(cookiesElement, "cookie").iterator(); i.hasNext();) {
            Element element = (Element) i.next();
            cookies.add(convertCookie(element));
        }
        return new Cookies(cookies);
    }

    private static Cookie convertCookie(Element element) {
        // Name and value are trimmed. A value element with nil true gives a null value instead of
        // text.
        String name = DOMUtil.childElementContent(element, "name", "").trim();

        Element valueElement = DOMUtil.childElement(element, "value");

        // The value child is looked up before any content is read, because its nil attribute
        // decides whether the content is used at all.
        String nil = valueElement.getAttribute("nil");
        boolean valueNull = nil != null && Boolean.valueOf(nil);

        String value = valueNull ? null : DOMUtil.childElementContent(element, "value", "").trim();

        // Optional fields fall back to null domain and path, secure false, max-age -1 and version
        // 0. PrivilegedCookieAccess builds the Cookie from them.
        String domain = DOMUtil.childElementContent(element, "domain", null);
        String path = DOMUtil.childElementContent(element, "path", null);
        boolean secure = DOMUtil.childElementContentAsBoolean(element, "secure", false);
        int maxAge = DOMUtil.childElementContentAsInt(element, "max-age", -1);
        String comment = DOMUtil.childElementContent(element, "comment", null);
        int version = DOMUtil.childElementContentAsInt(element, "version", 0);
        return PrivilegedCookieAccess.createCookie(name, value, domain, path, secure, maxAge, comment, version);
    }

    /**
     * Find and return the first <CODE>Element</CODE> child of the specified <CODE>Element</CODE> or return <CODE>null</CODE> if there is no such
     * <CODE>Element</CODE> among the children of the specified <CODE>Element</CODE>.
     *
     * @param element The <CODE>Element</CODE> for which to find the first child <CODE>Element</CODE>.
     */
    private static Element getFirstChildElement(Element element) {
        // Skips non-element nodes such as whitespace text and returns the first element found, or
        // null when there is none.
        NodeList nodeList = element.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node n = nodeList.item(i);
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * Same header fields as robot output; the message text is optional and may be null.
     */
    private static RobotMessageResponse convertRobotMessage(Element element) {

        String robotURL = DOMUtil.childElementContent(element, "robot-url").trim();
        int robotID = DOMUtil.childElementContentAsInt(element, "robot-id");
        int robotRunId = DOMUtil.childElementContentAsInt(element, "robot-run-id");
        String executionId = DOMUtil.childElementContent(element, "execution-id").trim();
        Date date = childElementContentAsDate(element, "time");

        String message = DOMUtil.childElementContent(element, "message", null);

        return new RobotMessageResponse(date, robotURL, executionId, robotRunId, robotID, message);
    }

    /**
     * message, location and location-code are optional; the last constructor argument is always
     * null here.
     */
    private static RobotErrorResponse convertRobotError(Element element) {

        String robotURL = DOMUtil.childElementContent(element, "robot-url").trim();
        int robotID = DOMUtil.childElementContentAsInt(element, "robot-id");
        int robotRunId = DOMUtil.childElementContentAsInt(element, "robot-run-id");
        String executionId = DOMUtil.childElementContent(element, "execution-id").trim();
        Date date = childElementContentAsDate(element, "time");

        String message = DOMUtil.childElementContent(element, "message", null);
        String location = DOMUtil.childElementContent(element, "location", null);
        String locationCode = DOMUtil.childElementContent(element, "location-code", null);

        return new RobotErrorResponse(date, robotURL, executionId, robotRunId, robotID, message, location, locationCode, null);
    }

    /**
     * Convert the content of the specified "tag name" element (which should be a child of the specified element) to a Date.
     *
     * @param element Element whose child content is looked up.
     * @param tagName The tag name of the child element.
     * @return The date extracted from the element.
     */
    private static Date childElementContentAsDate(Element element, String tagName) {
        // The child has no default. Every Date in this reader is parsed through this method by
        // LocaleAndTimeZoneIndependentDateUtil.
        String dateString = DOMUtil.childElementContent(element, tagName);
        return LocaleAndTimeZoneIndependentDateUtil.fromString(dateString);
    }

    /**
     * Trims the element's text, passing null through when DOMUtil reports no content.
     */
    private static String contentTrimmed(Element element) {
        String text = DOMUtil.content(element, null);
        return text != null ? text.trim() : null;
    }

    /**
     * Trimmed text of a named child, used for email settings and stop-request execution ids.
     */
    private static String childElementContentTrimmed(Element element, String tagName) {
        return contentTrimmed(DOMUtil.childElement(element, tagName));
    }

    /**
     * Initialize this XMLRQLReader to read RQL constructs from the specified <CODE>InputStream</CODE>.
     *
     * @param in The <CODE>InputStream</CODE> with which to initialize this <CODE>XMLRQLReader</CODE>.
     */
    public XMLRQLReader(InputStream in) {
        // A null stream is rejected at construction rather than at the first read.
        if (in == null) {
            throw new NullPointerException();
        }

        // If we're not already given a buffered input stream as input,
        // wrap it in one
        _in = (in instanceof BufferedInputStream) ? in : new BufferedInputStream(in);

        if (_DEBUG.isOn()) {
            _DEBUG.log("Created new XMLRQLReader.");
        }
    }

    /**
     * Read an RQL construct from the <CODE>InputStream</CODE> that this <CODE>XMLRQLReader</CODE> reads RQL constructs from.
     *
     * @return An RQLConstruct or null if no more data is available in the input stream.
     */
    public RQLConstruct read() throws RQLProtocolException {

        // Each call consumes one XML document from the shared stream. null is returned only when
        // the stream is already at its end before a document starts.
        try {
            // canRead peeks without consuming, so the byte it sees is still there for the parser.
            if (!canRead()) {
                if (_DEBUG.isOn()) {
                    _DEBUG.log("No more data in input stream. Returning null.");
                }
                return null;
            }

            // Use the XML adapter input stream for subsequent construction
            // of a DOM document
            InputStream wrappedStream = new XMLAdapterInputStream(_in);

            // In debugging, log the RQL message that is read in
            if (_DEBUG.isOn()) {
                // The logging wrapper sits outside the adapter stream, so it records the bytes as
                // the parser receives them from the adapter.
                wrappedStream = new LoggingFilterInputStream(wrappedStream);
            }

            Document doc = readDOMDocument(wrappedStream);

            // Extract to what RQLSchema this document validated.
            DocumentType docType = doc.getDoctype();
            // The doctype's public ID names the schema the document was checked against, using the
            // same lookup as ENTITY_RESOLVER. It is stored before conversion, so it changes even
            // if conversion then throws.
            String publicId = docType.getPublicId();
            _schemaOfLastConstruct = RQLSchemaProvider.findByPublicID(publicId);

            return parseDOMDocument(doc);

        } catch (IOException e) {
            // Socket read timeout
            if (SocketUtil.isSocketTimeoutException(e)) {
                // A timeout is checked first and gets the extra true flag, separating it from a
                // dropped connection. Any other I/O error is treated as a malformed message.
                throw new ConnectionLostException(e, true);
            } else if (SocketUtil.isConnectionLostException(e)) {
                throw new ConnectionLostException(e);
            } else {
                throw new RQLMessageFormatException(e);
            }
        } catch (XMLParserException e) {
            throw new RQLMessageFormatException(e);
        }
    }

    /**
     * Will be <CODE>null</CODE> if no <CODE>RQLConstruct</CODE> has been read yet.
     *
     * @return Schema that was used to validate the last RQLConstruct that was read or null if no RQLConstruct has been read.
     */
    public RQLSchema getSchemaOfLastConstruct() {
        return _schemaOfLastConstruct;
    }

    /**
     * Peeks one byte: mark(1) allows a reset after reading a single byte, which the
     * BufferedInputStream set up in the constructor supports. On a blocking stream this call waits
     * until a byte or end of stream arrives.
     */
    private boolean canRead() throws RQLProtocolException, IOException {
        _in.mark(1);
        final int b = _in.read();
        _in.reset();
        return b != -1;
    }

    /**
     * Copies every byte that passes through into an in-memory buffer and logs the whole message
     * once, decoded as UTF-8, when the underlying stream reports end of stream. If reading stops
     * before end of stream, nothing is logged.
     */
    private static class LoggingFilterInputStream extends FilterInputStream {

        /**
         * Grows as needed; 1024 is only the starting capacity.
         */
        private final ByteArrayOutputStream _out = new ByteArrayOutputStream(1024);
        /**
         * Keeps the message from being logged twice if end of stream is read more than once.
         */
        private boolean _logged = false;

        public LoggingFilterInputStream(InputStream in) {
            super(in);
        }

        public int read() throws IOException {
            int b = super.read();
            if (b == -1) {
                logBytes();
            } else {
                _out.write(b);
            }
            return b;
        }

        /**
         * Only a positive count is copied; -1 triggers logging, and 0 changes nothing.
         */
        public int read(byte[] b, int off, int len) throws IOException {
            int i = super.read(b, off, len);
            if (i > 0) {
                _out.write(b, off, i);
            }
            if (i == -1) {
                logBytes();
            }
            return i;
        }

        /**
         * toString with a charset name declares UnsupportedEncodingException, although every Java
         * platform is required to support UTF-8.
         */
        private void logBytes() {
            if (!_logged) {
                try {
                    _DEBUG.log(_out.toString("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    _DEBUG.log("Unable to convert received bytes (wrong encoding)", e);
                }
                _logged = true;
            }
        }

    }

}
