/*
 * Converts RQL request and response constructs into a DOM tree rooted at an rql element, then
 * writes that tree as indented XML text to a stream, followed by a single byte 4 that ends the
 * message. The write method builds the whole document first through convert, which picks one
 * per-construct method by instanceof. Helpers append value, date, number, cookie, session and
 * attribute elements. The held RQLSchema vets every construct, library, environment and attribute
 * type, supplies encoding, header and doctype, and decides which optional ping-response parts
 * appear.
 */
package com.torvelia.robosuite.api.java.rql.io.xml;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.Attribute;
import com.torvelia.robosuite.api.java.rql.construct.AttributeType;
import com.torvelia.robosuite.api.java.rql.construct.CommonRobotEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.Cookie;
import com.torvelia.robosuite.api.java.rql.construct.Cookies;
import com.torvelia.robosuite.api.java.rql.construct.CustomEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.Database;
import com.torvelia.robosuite.api.java.rql.construct.DatabaseEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.DefaultRobotLibrary;
import com.torvelia.robosuite.api.java.rql.construct.EmailMessageEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.EmbeddedFileBasedRobotLibrary;
import com.torvelia.robosuite.api.java.rql.construct.Environment;
import com.torvelia.robosuite.api.java.rql.construct.ExecuteRequest;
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
import com.torvelia.robosuite.api.java.rql.construct.ShutdownRequest;
import com.torvelia.robosuite.api.java.rql.construct.StatusRequest;
import com.torvelia.robosuite.api.java.rql.construct.StatusResponse;
import com.torvelia.robosuite.api.java.rql.construct.StopRequest;
import com.torvelia.robosuite.api.java.rql.construct.URLFileBasedRobotLibrary;
import com.torvelia.robosuite.api.java.rql.construct.URLFolderBasedRobotLibrary;
import com.torvelia.robosuite.api.java.rql.engine.ConnectionLostException;
import com.torvelia.robosuite.api.java.rql.engine.remote.socket.SocketUtil;
import com.torvelia.robosuite.api.java.rql.io.RQLMessageFormatException;
import com.torvelia.robosuite.api.java.rql.io.RQLWriter;
import com.torvelia.robosuite.api.java.util.DOMUtil;
import com.torvelia.robosuite.api.java.util.Debug;
import com.torvelia.robosuite.api.java.util.LocaleAndTimeZoneIndependentDateUtil;
import com.torvelia.robosuite.api.java.util.SerializationUtil;
import com.torvelia.robosuite.api.java.util.XMLParserException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Implements RQLWriter for the XML wire format. An instance is bound to one output stream and one
 * schema for its lifetime, and each write call emits one complete document.
 */
public class XMLRQLWriter implements RQLWriter {

    /**
     * Shared debug channel. When it is on, the constructor adds a logging wrapper to the stream,
     * and failures in write and serialization are logged before being rethrown.
     */
    private static final Debug _DEBUG = Debug.getDebug(XMLRQLWriter.class);

    /**
     * Stream that every message goes to. The constructor makes sure it is buffered and, in debug
     * mode, wrapped for logging. It is flushed after each message but never closed here.
     */
    private final OutputStream _out;

    /**
     * Schema that decides which constructs and optional parts may be written. It also supplies the
     * encoding, XML header, doctype, public ID and system ID.
     */
    private final RQLSchema _schema;

    /**
     * Builds a fresh document for one construct. newDocument creates it with an rql root, that
     * root is looked up by tag name, and the recursive overload fills it in underneath.
     */
    private Document convert(RQLConstruct rqlConstruct)
            throws RQLMessageFormatException {
        Document document = newDocument();
        Element rqlElement =
                (Element)document.getElementsByTagName("rql").item(0);
        return convert(rqlConstruct, document, rqlElement);
    }

    /**
     * Dispatches on the runtime class of the construct, and the first matching instanceof wins, so
     * the order of the checks decides which element a construct implementing several of these
     * types becomes. The schema check runs before dispatch, so an unsupported construct fails with
     * ConstructNotSupportedForSchemaException before anything is added to the tree. A class
     * matched by no branch fails with RQLMessageFormatException.
     */
    private Document convert(
            RQLConstruct rqlConstruct, Document doc, Element root)
            throws RQLMessageFormatException {
        assertSupportedInSchema(rqlConstruct);

        if (rqlConstruct instanceof MultiplexingConnectionRequest) {
            return convertMultiplexingConnectionRequest(
                    (MultiplexingConnectionRequest)rqlConstruct, doc, root);
        }

        if (rqlConstruct instanceof MultiplexingConnectionResponse) {
            return convertMultiplexingConnectionResponse(
                    (MultiplexingConnectionResponse)rqlConstruct, doc,
                    root);
        }

        if (rqlConstruct instanceof MultiplexingVirtualConnectionClosed) {
            return convertMultiplexingVirtualConnectionClosed(
                    (MultiplexingVirtualConnectionClosed)rqlConstruct, doc,
                    root);
        }

        // The three specific multiplexing messages are tested above this generic case. Any of them
        // that is also a MultiplexingRQLConstruct is therefore written as its own element instead
        // of being wrapped.
        if (rqlConstruct instanceof MultiplexingRQLConstruct) {
            return convertMultiplexingConstruct(
                    (MultiplexingRQLConstruct)rqlConstruct, doc, root);
        }

        if (rqlConstruct instanceof ExecuteRequest) {
            return convertExecuteRequest(
                    (ExecuteRequest)rqlConstruct, doc, root);
        }

        if (rqlConstruct instanceof ScheduleRequest) {
            return convertScheduleRequest(
                    (ScheduleRequest)rqlConstruct, doc, root);
        }

        if (rqlConstruct instanceof StopRequest) {
            return convertStopRequest((StopRequest)rqlConstruct, doc, root);
        }

        if(rqlConstruct instanceof RobotErrorResponse) {
            return convertRobotErrorResponse(
                    (RobotErrorResponse)rqlConstruct, doc, root);
        }

        if(rqlConstruct instanceof RobotOutputObjectResponse) {
            return convertRobotOutputObjectResponse(
                    (RobotOutputObjectResponse)rqlConstruct, doc, root);
        }

        if(rqlConstruct instanceof RobotMessageResponse) {
            return convertRobotMessageResponse(
                    (RobotMessageResponse)rqlConstruct, doc, root);
        }

        if(rqlConstruct instanceof ServerErrorResponse) {
            return convertServerErrorResponse(
                    (ServerErrorResponse)rqlConstruct, doc, root);
        }
        if (rqlConstruct instanceof ServerExecutionEventResponse) {
            return convertServerExecutionEventResponse(
                    (ServerExecutionEventResponse)rqlConstruct, doc, root);
        }

        if (rqlConstruct instanceof InternalRequest) {
            return convertInternalRequest(
                    (InternalRequest)rqlConstruct, doc, root);
        }

        if (rqlConstruct instanceof InternalResponse) {
            return convertInternalResponse(
                    (InternalResponse)rqlConstruct, doc, root);
        }

        if (rqlConstruct instanceof PingRequest) {
            return convertPingRequest((PingRequest)rqlConstruct, doc, root);
        }

        if (rqlConstruct instanceof PingResponse) {
            return convertPingResponse((PingResponse)rqlConstruct, doc, root);
        }

        if (rqlConstruct instanceof ShutdownRequest) {
            return convertShutdownRequest(
                    (ShutdownRequest)rqlConstruct, doc, root);
        }

        if (rqlConstruct instanceof StatusRequest) {
            return convertStatusRequest((StatusRequest)rqlConstruct, doc, root);
        }

        if (rqlConstruct instanceof StatusResponse) {
            return convertStatusResponse(
                    (StatusResponse)rqlConstruct, doc, root);
        }

        throw new RQLMessageFormatException(
                "Unable to convert RQL construct of class '"
                        + rqlConstruct.getClass().getName() + "'.");
    }

    /**
     * Wraps an inner construct in a multiplexing-wrapper element and converts it with the wrapper
     * as parent. The wrapper is then the root seen by the recursive call, so a generic
     * multiplexing construct nested inside another one arrives here with a multiplexing-wrapper
     * parent and is rejected. Only one level of generic wrapping can be written.
     */
    private Document convertMultiplexingConstruct(MultiplexingRQLConstruct construct, Document document, Element rqlElement) throws RQLMessageFormatException {
        if(!rqlElement.getTagName().equals("rql")) {
            throw new RQLMessageFormatException(
                    "Multiplexing constructs are only allowed within <rql>");
        }
        Element wrapper
                = document.createElement("multiplexing-wrapper");
        // The mux-id is copied as an attribute. The inner construct then goes through the full
        // dispatch, including its own schema check.
        wrapper.setAttribute("mux-id", construct.getMuxId());
        rqlElement.appendChild(wrapper);
        return convert(construct.getConstruct(), document, wrapper);
    }

    /**
     * Writes the reply to a multiplexing connection request: a succes element holding true or
     * false, a message element only when an error message is present, then the time element, in
     * that order.
     */
    private Document convertMultiplexingConnectionResponse(
            MultiplexingConnectionResponse response,
            Document document, Element rqlElement)
            throws RQLMessageFormatException {
        Element responseElm
                = document.createElement("multiplexing-connection-response");
        rqlElement.appendChild(responseElm);
        // The tag is spelled succes, and a reader matching on it must use that exact spelling.
        Element succes = createValueElement(document, "succes", String.valueOf(response.isSuccess()));
        responseElm.appendChild(succes);
        if(response.getErrorMessage() != null) {
            Element message = createValueElement(document, "message", response.getErrorMessage());
            responseElm.appendChild(message);
        }
        Element time = createDateValueElement(
                document, "time", response.getDate());
        responseElm.appendChild(time);
        return document;
    }

    /**
     * A connection request carries no data, so it becomes an empty multiplexing-connection-request
     * element, which writeNode prints as a self-closing tag.
     */
    private Document convertMultiplexingConnectionRequest(
            MultiplexingConnectionRequest request, Document document, Element rqlElement) throws RQLMessageFormatException {
        Element requestElm
                = document.createElement("multiplexing-connection-request");
        rqlElement.appendChild(requestElm);
        return document;
    }

    /**
     * Writes a closed notice that holds only a time element. Here the element is filled before it
     * is attached to the root, which yields the same tree as attaching it first.
     */
    private Document convertMultiplexingVirtualConnectionClosed(MultiplexingVirtualConnectionClosed response, Document document, Element rqlElement) throws RQLMessageFormatException {
        Element responseElm
                = document.createElement("multiplexing-virtual-connection-closed");
        Element time = createDateValueElement(document, "time",
                response.getDate());
        responseElm.appendChild(time);
        rqlElement.appendChild(responseElm);
        return document;
    }

    /**
     * Writes an execute element whose children come in a fixed order: robot-url, robot-library,
     * environments, then the optional caller and execution fields. The robot library and each
     * environment are checked against the schema and mapped to one child element per type. An
     * unknown environment class throws, while an unrecognized library type leaves robot-library
     * empty.
     */
    private Document convertExecuteRequest(
            ExecuteRequest executeRequest, Document document, Element rqlElement)
            throws RQLMessageFormatException {

        Element executeElement = document.createElement("execute");
        rqlElement.appendChild(executeElement);

        Element robotFileURLElement =
                createValueElement(
                        document, "robot-url", executeRequest.getRobotURL());
        executeElement.appendChild(robotFileURLElement);

        // The robot-library element is attached even when no branch below matches, so it is
        // present in every execute element, possibly with no children.
        Element robotLibraryElement = document.createElement("robot-library");
        executeElement.appendChild(robotLibraryElement);

        RobotLibrary robotLibrary = executeRequest.getRobotLibrary();
        // assertSupportedInSchema ignores null. A request without a library therefore passes here,
        // matches no instanceof, and produces an empty robot-library element.
        assertSupportedInSchema(robotLibrary);
        Element libraryChoiceElement = null;

        if (robotLibrary instanceof DefaultRobotLibrary) {
            libraryChoiceElement =
                    document.createElement("default-robot-library");
        } else if (robotLibrary instanceof EmbeddedFileBasedRobotLibrary) {
            EmbeddedFileBasedRobotLibrary embeddedLibrary =
                    (EmbeddedFileBasedRobotLibrary)robotLibrary;
            // The embedded library travels inline as the string from toBase64String. It goes
            // through the character check and, at 256 characters or more, is written as a CDATA
            // section.
            libraryChoiceElement =
                    createValueElement(
                            document, "embedded-file-robot-library",
                            embeddedLibrary.toBase64String());
        } else if (robotLibrary instanceof URLFileBasedRobotLibrary) {
            URLFileBasedRobotLibrary urlFileLibrary =
                    (URLFileBasedRobotLibrary)robotLibrary;
            libraryChoiceElement =
                    createValueElement(
                            document, "url-file-robot-library",
                            urlFileLibrary.getLibraryURL());
            // A URL file library with caching disabled carries no cache-timeout attribute at all.
            if (urlFileLibrary.isCachingEnabled()) {
                libraryChoiceElement.setAttribute("cache-timeout",
                        String.valueOf(urlFileLibrary.getCacheTimeout()));
            }
        } else if (robotLibrary instanceof URLFolderBasedRobotLibrary) {
            libraryChoiceElement =
                    createValueElement(
                            document, "url-folder-robot-library",
                            ((URLFolderBasedRobotLibrary)robotLibrary)
                                    .getLibraryURL());
        } else if (robotLibrary instanceof RepositoryRobotLibrary) {
            RepositoryRobotLibrary lib = (RepositoryRobotLibrary)robotLibrary;
            // Repository details go into attributes rather than child elements. cache-timeout is
            // set unconditionally here, unlike for the URL file library, and the password
            // attribute is written only together with a non-null user name.
            libraryChoiceElement
                    = document.createElement("repository-robot-library");
            libraryChoiceElement.setAttribute(
                    "repository-url", lib.getRepositoryURL());
            libraryChoiceElement.setAttribute(
                    "project-name", lib.getProjectName());
            libraryChoiceElement.setAttribute(
                    "cache-timeout", String.valueOf(lib.getCacheTimeout()));
            if (lib.getUserName() != null) {
                libraryChoiceElement.setAttribute(
                        "username", lib.getUserName());
                libraryChoiceElement.setAttribute(
                        "password", lib.getPassword());
            }
        }

        if (libraryChoiceElement != null) {
            robotLibraryElement.appendChild(libraryChoiceElement);
        }

        Element environmentsElement = document.createElement("environments");
        executeElement.appendChild(environmentsElement);

        // Environments are written in the iteration order of the request's collection, each as one
        // child of environments. An empty collection gives an empty environments element.
        Iterator i = executeRequest.getEnvironments().iterator();
        while (i.hasNext()) {
            Environment environment = (Environment)i.next();
            assertSupportedInSchema(environment);

            // CustomEnvironment is tested first, so an object that is also one of the later
            // environment types is written as custom-env.
            if (environment instanceof CustomEnvironment) {
                CustomEnvironment genericEnv =
                        (CustomEnvironment)environment;
                // The runtime class name goes into the class attribute rather than a fixed type
                // name, so a subclass of CustomEnvironment is named as that subclass.
                String className = genericEnv.getClass().getName();
                Properties properties = genericEnv.getProperties();

                Element genericEnvElement = document.createElement("custom-env");
                genericEnvElement.setAttribute("class", className);

                // Each property becomes a property element with a name attribute and a text value,
                // in entry-set order. The casts require every key and value to be a String; any
                // other entry type throws ClassCastException.
                Iterator j = properties.entrySet().iterator();
                while (j.hasNext()) {
                    Map.Entry entry = (Map.Entry)j.next();
                    String name = (String)entry.getKey();
                    String value = (String)entry.getValue();

                    appendPropertyElement(
                            document, name, value, genericEnvElement);
                }

                environmentsElement.appendChild(genericEnvElement);
            } else if (environment instanceof CommonRobotEnvironment) {
                CommonRobotEnvironment commonEnv =
                        (CommonRobotEnvironment)environment;

                Element commonEnvElement =
                        document.createElement("common-env");

                // The first five limits are written unconditionally as decimal text. The tag names
                // differ from the getters: bypass-model-done-filter holds getBypassObjectRefinder,
                // and the tag names are what the message carries.
                commonEnvElement.appendChild(createValueElement(
                        document, "bypass-model-done-filter",
                        String.valueOf(commonEnv.getBypassObjectRefinder())));
                commonEnvElement.appendChild(createValueElement(
                        document, "max-time-total",
                        String.valueOf(commonEnv.getTotalTimeLimit())));
                commonEnvElement.appendChild(createValueElement(
                        document, "max-time-object",
                        String.valueOf(commonEnv.getObjectTimeLimit())));
                commonEnvElement.appendChild(createValueElement(
                        document, "min-num-objects",
                        String.valueOf(commonEnv.getMinObjectsLimit())));
                commonEnvElement.appendChild(createValueElement(
                        document, "max-num-objects",
                        String.valueOf(commonEnv.getMaxObjectsLimit())));
                // Boolean flags are written only when true, so their element text is always "true"
                // and a false flag is simply absent from the message.
                if (commonEnv.getStopRobotWhenMaxObject() == true) {
                    commonEnvElement.appendChild(createValueElement(
                            document, "stop-robot-when-max-object",
                            String.valueOf(commonEnv.getStopRobotWhenMaxObject())));
                }
                
                // -1 is treated as unset, and each of these limits is left out in that case. For
                // example, a max-emails of 50 writes <max-emails>50</max-emails>, while -1 writes
                // nothing.
                if(commonEnv.getMaxEmails() != -1) {
                    commonEnvElement.appendChild(createValueElement(
                            document, "max-emails",
                            String.valueOf(commonEnv.getMaxEmails())));
                }
                if(commonEnv.getMaxJavaScriptInstructions()!= -1) {
                    commonEnvElement.appendChild(createValueElement(
                            document, "max-javascript-instructions",
                            String.valueOf(commonEnv.getMaxJavaScriptInstructions())));
                }
                if(commonEnv.getMaxHttpRequests()!= -1) {
                    commonEnvElement.appendChild(createValueElement(
                            document, "max-http-requests",
                            String.valueOf(commonEnv.getMaxHttpRequests())));
                }
                if(commonEnv.getMaxLoadedBytes()!= -1) {
                    commonEnvElement.appendChild(createValueElement(
                            document, "max-loaded-bytes",
                            String.valueOf(commonEnv.getMaxLoadedBytes())));
                }
                if(commonEnv.getMaxExecutedSteps()!= -1) {
                    commonEnvElement.appendChild(createValueElement(
                            document, "max-executed-steps",
                            String.valueOf(commonEnv.getMaxExecutedSteps())));
                }
                if(commonEnv.getStopOnAPIException())
                {
                    commonEnvElement.appendChild(createValueElement(
                            document, "stop-on-api-exception",
                            String.valueOf(commonEnv.getStopOnAPIException())));
                }
                // The tag stop-if-client-dies carries the value of getStopIfConnectionLost.
                if(commonEnv.getStopIfConnectionLost())
                {
                    commonEnvElement.appendChild(createValueElement(
                            document, "stop-if-client-dies",
                            String.valueOf(commonEnv.getStopIfConnectionLost())));
                }

                environmentsElement.appendChild(commonEnvElement);
            } else if (environment instanceof MessageEnvironment) {
                MessageEnvironment messageEnv =
                        (MessageEnvironment)environment;
                // Message environments are handed to convertMessageEnvironment, which throws for
                // any subclass other than EmailMessageEnvironment.
                convertMessageEnvironment(messageEnv,document,environmentsElement);
            } else if (environment instanceof InputObjectEnvironment) {
                List objects =
                        ((InputObjectEnvironment)environment)
                                .getInputObjects();

                // input-object-env holds one object element per input object. These are built by
                // convertInputObjects, which also checks every attribute type against the schema.
                Element queryEnvElement =
                        document.createElement("input-object-env");
                convertInputObjects(objects, document, queryEnvElement);

                environmentsElement.appendChild(queryEnvElement);
            } else if (environment instanceof DatabaseEnvironment) {
                DatabaseEnvironment databaseEnvironment = (DatabaseEnvironment)environment;
                assertSupportedInSchema(databaseEnvironment);
                Element databaseEnvironmentElement = document.createElement("database-env");
                // Each database becomes a database element with eight children in a fixed order.
                // The string fields pass through the character check, and a null string gives an
                // empty element rather than an omitted one.
                for (Database database: databaseEnvironment.getDatabases()) {
                    Element databaseElement = document.createElement("database");
                    databaseElement.appendChild(createValueElement(document, "name", database.name));
                    databaseElement.appendChild(createValueElement(document, "type", database.type));
                    databaseElement.appendChild(createValueElement(document, "host", database.host));
                    databaseElement.appendChild(createValueElement(document, "schema", database.schema));
                    databaseElement.appendChild(createValueElement(document, "username", database.username));
                    databaseElement.appendChild(createValueElement(document, "password", database.password));
                    databaseElement.appendChild(createValueElement(document, "max-active-connections", String.valueOf(database.maxActiveConnections)));
                    databaseElement.appendChild(createValueElement(document, "max-idle-connections", String.valueOf(database.maxIdleConnections)));
                    databaseEnvironmentElement.appendChild(databaseElement);
                }
                environmentsElement.appendChild(databaseEnvironmentElement);
            } else {
                // An environment class matched by none of the branches aborts the whole
                // conversion. Because the tree is complete before serialization starts, nothing of
                // this message reaches the stream.
                throw new RQLMessageFormatException("Unsupported class " + environment.getClass().getSimpleName());
            }
        }

        // These caller fields are appended after the environments and only when non-null. An empty
        // string still gives an empty element.
        appendOptionalElement(executeElement, "ip-address",
                executeRequest.getIPAddress());
        appendOptionalElement(executeElement, "host-name",
                executeRequest.getHostName());
        appendOptionalElement(executeElement, "username",
                executeRequest.getUsername());
        appendOptionalElement(executeElement, "password",
                executeRequest.getPassword());
        appendOptionalElement(executeElement, "project-name",
                executeRequest.getProjectName());
        appendOptionalElement(executeElement, "execution-id",
                executeRequest.getExecutionId());

        return document;
    }

    /**
     * Writes a schedule element with an optional schedule-id and an executes element. Each
     * contained execute request is converted by convertExecuteRequest with executes as its parent,
     * so one schedule carries full execute elements in list order.
     */
    private Document convertScheduleRequest(
            ScheduleRequest scheduleRequest, Document document, Element rqlElement)
            throws RQLMessageFormatException {

        Element scheduleElement = document.createElement("schedule");
        rqlElement.appendChild(scheduleElement);

        appendOptionalElement(scheduleElement,"schedule-id", scheduleRequest.getScheduleId());

        Element executesElement = document.createElement("executes");
        scheduleElement.appendChild(executesElement);
        for(ExecuteRequest executeRequest: scheduleRequest.getExecuteRequests()) {
            convertExecuteRequest(executeRequest,document,executesElement);
        }

        return document;
    }

    /**
     * Central schema gate. Null is let through so optional parts can be passed unchecked, and
     * anything the schema rejects throws ConstructNotSupportedForSchemaException naming both the
     * object and the schema.
     */
    private void assertSupportedInSchema(Object object)
            throws ConstructNotSupportedForSchemaException {
        if (object != null && !_schema.supports(object)) {
            throw new ConstructNotSupportedForSchemaException(object, _schema);
        }
    }

    /**
     * Asks the schema about an optional child element by wrapping the element and property names
     * in an UnsupportedProperty query object. convertPingResponse uses the answer to leave parts
     * out instead of failing.
     */
    private boolean isSupportedProperty(String element, String property) {
        return _schema.supports(new UnsupportedProperty(element, property));
    }

    /**
     * Same query as isSupportedProperty, but for an XML attribute on an element, asked through an
     * UnsupportedAttribute object.
     */
    private boolean isSupportedAttribute(String element, String attributeName) {
        return _schema.supports(
                new UnsupportedAttribute(element, attributeName));
    }

    /**
     * Builds <property name="...">value</property>. Unlike createValueElement, it applies no
     * character check and never switches to CDATA, so the value always goes out as a plain text
     * node.
     */
    private static void appendPropertyElement(
            Document document, String name, String value, Element parent) {
        Element propertyElement =
                document.createElement("property");
        propertyElement.setAttribute("name", name);
        propertyElement.appendChild(document.createTextNode(value));
        parent.appendChild(propertyElement);
    }

    /**
     * Writes override-properties only when the map has entries, so an empty map adds nothing to
     * the parent. Each entry becomes a property element, in the map's iteration order.
     */
    private static void convertOverrideProperties(
            Map overrideProperties, Document document, Element parent) {
        if (overrideProperties.isEmpty()) {
            return;
        }

        Element overridePropertiesElement =
                document.createElement("override-properties");
        parent.appendChild(overridePropertiesElement);

        Iterator i = overrideProperties.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            appendPropertyElement(document, key, value, overridePropertiesElement);
        }
    }

    /**
     * Each RQLObject becomes an object element named by getName, with one attribute element per
     * value of its attribute map. Every attribute type is checked against the schema before its
     * element is built, so one unsupported type aborts the conversion.
     */
    private void convertInputObjects(
            List objects, Document document, Element parent)
            throws RQLMessageFormatException {
        Iterator qpsI = objects.iterator();
        while (qpsI.hasNext()) {
            RQLObject object = (RQLObject)qpsI.next();
            Element queryParameterElement = document.createElement("object");
            queryParameterElement.setAttribute(
                    "name", object.getName());
            for (Iterator iterator = object.getAttributes().values().iterator();
                 iterator.hasNext(); ) {
                Attribute attribute = (Attribute)iterator.next();
                assertSupportedInSchema(attribute.getType());

                queryParameterElement.appendChild(
                        createAttributeElement(
                                document, attribute, "attribute"));
            }
            parent.appendChild(queryParameterElement);
        }
    }

    /**
     * Only EmailMessageEnvironment is handled. It becomes email-message-env with email-address and
     * mail-server children in that order; any other subclass throws RQLMessageFormatException.
     */
    private static void convertMessageEnvironment(MessageEnvironment messageEnv, Document document, Element environmentsElement)
            throws RQLMessageFormatException {
        if(messageEnv instanceof EmailMessageEnvironment) {
            EmailMessageEnvironment emailMessageEnv = (EmailMessageEnvironment)messageEnv;
            Element emailMessageEnvElement =
                    document.createElement("email-message-env");

            emailMessageEnvElement.appendChild(createValueElement(
                    document, "email-address", emailMessageEnv.getEmailAddress()));
            
            emailMessageEnvElement.appendChild(createValueElement(
                   document,"mail-server", emailMessageEnv.getMailServer()));
            
            environmentsElement.appendChild(emailMessageEnvElement);
        } else {
            throw new RQLMessageFormatException(
                    "Unknown message environment class '"
                            + messageEnv.getClass().getName() + "'.");
        }
    }

    /**
     * Writes a stop element. execution-id is always present (empty when null), while the caller
     * and credential fields are added only when non-null.
     */
    private Document convertStopRequest(
            StopRequest stopRequest, Document document, Element rqlElement)
            throws RQLMessageFormatException {

        Element stopElement = document.createElement("stop");
        rqlElement.appendChild(stopElement);

        stopElement.appendChild(createValueElement(
                document, "execution-id", stopRequest.getExecutionId()));
        appendOptionalElement(stopElement, "ip-address",
                stopRequest.getIPAddress());
        appendOptionalElement(stopElement, "host-name",
                stopRequest.getHostName());
        appendOptionalElement(stopElement, "username",
                stopRequest.getUsername());
        appendOptionalElement(stopElement, "password",
                stopRequest.getPassword());

        return document;
    }

    /**
     * Creates an element whose text is the given string, after checking that every character is
     * allowed in XML content. A null value yields an element with no children, printed as <tag/>.
     * The checks below are written so that no disallowed character ever reaches the output.
     */
    private static Element createValueElement(Document document, String tagName, String value)
            throws IllegalCharacterInXMLException {
        Element element = document.createElement(tagName);
        if (value != null) {
            int length = value.length();
            for (int i = 0; i < length; i++) {
                char c = value.charAt(i);
                // A high surrogate followed by a low surrogate is one valid character, so the pair
                // is accepted and skipped as a whole.
                if (Character.isHighSurrogate(c) && i + 1 < length
                        && Character.isLowSurrogate(value.charAt(i + 1))) {
                    i++;
                    continue;
                }
                // && binds tighter than ||. The test therefore reads as three cases: a control
                // character other than tab, LF or CR; an unpaired surrogate from 0xD800 up to
                // 0xDFFF; or 0xFFFE or 0xFFFF. Any match throws before the element gets text, so a
                // message never carries such a character in element content.
                if(c < ' ' && (c != 0x9) && (c != 0xA) && (c != 0xD)
                        || (c >= 0xD800) &&
                        (c <= 0xDFFF) || (c == 0xFFFE) || (c == 0xFFFF)) {
                    throw new IllegalCharacterInXMLException(c);
                }
            }
            // Strings shorter than 256 characters become a text node and longer ones a CDATA
            // section. A 255-character value is therefore escaped by writeText, while a
            // 256-character value is written unescaped inside CDATA by writeCDATASection.
            Text valueText =
                    value.length() < 256
                            ? document.createTextNode(value)
                            : document.createCDATASection(value);
            element.appendChild(valueText);
        }
        return element;
    }

    /**
     * Creates an empty document with an rql root element, carrying the schema's public and system
     * IDs. Parser failures are rethrown as RQLMessageFormatException, the exception type the
     * conversion methods declare.
     */
    private Document newDocument()
            throws RQLMessageFormatException {
        try {
            return DOMUtil.newDocument(_schema.getPublicID(),
                    _schema.getSystemID(), "rql");
        } catch (XMLParserException e) {
            throw new RQLMessageFormatException(e);
        }
    }

    /**
     * Formats the date with LocaleAndTimeZoneIndependentDateUtil, so the text does not depend on
     * the JVM's default locale or time zone. No character check or CDATA switch is applied to it.
     */
    private static Element createDateValueElement(
            Document document, String tagName, Date value) {
        Element element = document.createElement(tagName);

        Text valueText =
                document.createTextNode(LocaleAndTimeZoneIndependentDateUtil.toString(value));
        element.appendChild(valueText);
        return element;
    }

    /**
     * Writes the number with Integer.toString; for example, -42 becomes "-42". Digits and a minus
     * sign need no character check.
     */
    private static Element createIntValueElement(
            Document document, String tagName, int value) {
        Element element = document.createElement(tagName);
        Text valueText = document.createTextNode(Integer.toString(value));
        element.appendChild(valueText);
        return element;
    }

    /**
     * Same as createIntValueElement but for long values, using Long.toString.
     */
    private static Element createLongValueElement(
            Document document, String tagName, long value) {
        Element element = document.createElement(tagName);
        Text valueText = document.createTextNode(Long.toString(value));
        element.appendChild(valueText);
        return element;
    }

    /**
     * Writes the literal text "true" or "false".
     */
    private static Element createBooleanValueElement(
            Document document, String tagName, boolean value) {
        Element element = document.createElement(tagName);
        Text valueText =
                document.createTextNode(value ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
        element.appendChild(valueText);
        return element;
    }

    /**
     * Writes robot-error with eight children in a fixed order: robot-url, robot-id, robot-run-id,
     * execution-id, time, message, location, location-code. Null strings appear as empty elements,
     * so the same set of children is written every time.
     */
    private Document convertRobotErrorResponse(
            RobotErrorResponse robotErrorResponse,
            Document document,
            Element rqlElement) throws RQLMessageFormatException {

        Element robotErrorElement = document.createElement("robot-error");
        rqlElement.appendChild(robotErrorElement);

        robotErrorElement.appendChild(createValueElement(
                document, "robot-url", robotErrorResponse.getRobotURL()));
        robotErrorElement.appendChild(createIntValueElement(
                document, "robot-id", robotErrorResponse.getRobotId()));
        robotErrorElement.appendChild(createIntValueElement(
                document, "robot-run-id", robotErrorResponse.getRobotRunId()));
        robotErrorElement.appendChild(createValueElement(
                document, "execution-id", robotErrorResponse.getExecutionId()));
        robotErrorElement.appendChild(createDateValueElement(
                document, "time", robotErrorResponse.getDate()));
        robotErrorElement.appendChild(createValueElement(
                document, "message", robotErrorResponse.getErrorMessage()));
        robotErrorElement.appendChild(createValueElement(
                document, "location", robotErrorResponse.getErrorLocation()));
        robotErrorElement.appendChild(createValueElement(
                document, "location-code", robotErrorResponse.getErrorLocationCode()));

        return document;
    }

    /**
     * Writes robot-object with the same five leading children as robot-error, followed by an
     * object element holding the output object's name and attributes. Each attribute type is
     * checked against the schema before its element is built.
     */
    private Document convertRobotOutputObjectResponse(
            RobotOutputObjectResponse robotOutputObjectResponse,
            Document document,
            Element rqlElement) throws RQLMessageFormatException {

        Element robotObjectElement = document.createElement("robot-object");

        rqlElement.appendChild(robotObjectElement);

        robotObjectElement.appendChild(createValueElement(
                document, "robot-url", robotOutputObjectResponse.getRobotURL()));
        robotObjectElement.appendChild(createIntValueElement(
                document, "robot-id", robotOutputObjectResponse.getRobotId()));
        robotObjectElement.appendChild(createIntValueElement(
                document, "robot-run-id",
                robotOutputObjectResponse.getRobotRunId()));
        robotObjectElement.appendChild(createValueElement(
                document, "execution-id",
                robotOutputObjectResponse.getExecutionId()));
        robotObjectElement.appendChild(createDateValueElement(
                document, "time", robotOutputObjectResponse.getDate()));

        Element objectElement = document.createElement("object");
        objectElement.setAttribute(
                "name", robotOutputObjectResponse.getOutputObject().getName());

        Iterator attrIt =
                robotOutputObjectResponse.getOutputObject().getAttributes()
                        .values().iterator();
        while (attrIt.hasNext()) {
            Attribute attr = (Attribute)attrIt.next();

            assertSupportedInSchema(attr.getType());

            objectElement.appendChild(
                    createAttributeElement(document, attr, "attribute"));
        }

        robotObjectElement.appendChild(objectElement);

        return document;
    }

    /**
     * Builds <tagName name="..."> with exactly one typed child, chosen by the attribute type: a
     * session element, a cookies element, or a simple value element named after the type. Being
     * static, it uses no schema, so callers that need the schema check run it on the type
     * beforehand.
     */
    public static Element createAttributeElement(
            Document document, Attribute attribute,String tagName)
            throws RQLMessageFormatException {
        Element element = document.createElement(tagName);
        element.setAttribute("name", attribute.getName());

        if (AttributeType.SESSION.equals(attribute.getType())) {
            element.appendChild(createSessionAttributeElement(
                    document, attribute));
        } else if (AttributeType.COOKIES.equals(attribute.getType())) {
            element.appendChild(createCookiesAttributeElement(
                    document, attribute));
        } else {
            element.appendChild(createSimpleAttributeElement(
                    document, attribute));
        }
        return element;
    }

    /**
     * The value is cast to Cookies, so a COOKIES attribute holding another class throws
     * ClassCastException. A null value gives a cookies element with nil="true", while an empty
     * Cookies gives an empty element, so null and empty stay distinguishable in the message.
     */
    private static Element createCookiesAttributeElement(
            Document document, Attribute attribute)
            throws IllegalCharacterInXMLException {

        Cookies cookies = (Cookies)attribute.getValue();

        Element cookiesElement =
                document.createElement(AttributeType.COOKIES.getTypeName());
        if (cookies == null) {
            cookiesElement.setAttribute("nil","true");
        } else {
            Iterator i = cookies.iterator();
            while (i.hasNext()) {
                Cookie cookie = (Cookie)i.next();
                cookiesElement.appendChild(createCookieElement(
                        document, cookie));
            }
        }
        return cookiesElement;
    }

    /**
     * A null session becomes an element with nil="true" and no children. Otherwise document,
     * document-url, referrer-url and authentications appear only when non-null, while cookies and
     * timestamp are always written, in the order shown.
     */
    private static Element createSessionAttributeElement(
            Document document, Attribute attribute)
            throws IllegalCharacterInXMLException {
        Session session = (Session)attribute.getValue();

        Element sessionElement =
                document.createElement(AttributeType.SESSION.getTypeName());

        if (session == null) {
            sessionElement.setAttribute("nil","true");
        } else {
            if (session.getData() != null) {
                sessionElement.appendChild(createValueElement(
                        document, "document",
                        session.getData().toBase64String()));
            }
            if (session.getDocumentURL() != null) {
                sessionElement.appendChild(createValueElement(
                        document, "document-url", session.getDocumentURL()));
            }
            if (session.getReferrerURL() != null) {
                sessionElement.appendChild(createValueElement(
                        document, "referrer-url", session.getReferrerURL()));
            }

            sessionElement.appendChild(
                    createCookiesElement(
                            document, session.getCookies()));
            sessionElement.appendChild(createDateValueElement(
                    document, "timestamp", session.getTimestamp()));

            if (session.getAuthentications() != null) {
                sessionElement.appendChild(createValueElement(
                        document, "authentications",
                        session.getAuthentications().toBase64String()));
            }
        }
        return sessionElement;
    }

    /**
     * Unlike createCookiesAttributeElement, this takes a plain List, uses the fixed tag cookies,
     * and has no nil form. Every entry is cast to Cookie.
     */
    private static Element createCookiesElement(Document document, List cookies)
            throws IllegalCharacterInXMLException {
        Element cookiesElement = document.createElement("cookies");
        Iterator i = cookies.iterator();
        while (i.hasNext()) {
            Cookie cookie = (Cookie)i.next();
            cookiesElement.appendChild(createCookieElement(document, cookie));
        }
        return cookiesElement;
    }

    /**
     * Writes name and value first, then optional fields only when they differ from their defaults:
     * domain, path and comment when non-null, secure when true, max-age when not -1, version when
     * not 0. For example, a cookie with max-age -1 and version 0 gets neither of those elements.
     */
    private static Element createCookieElement(Document document, Cookie cookie)
            throws IllegalCharacterInXMLException {
        Element cookieElement = document.createElement("cookie");

        cookieElement.appendChild(
                createValueElement(document, "name", cookie.getName()));
        Element valueElement =
                createValueElement(document, "value", cookie.getValue());
        // The nil marker follows the raw value read through PrivilegedCookieAccess, not the
        // getValue result used for the element text.
        if(PrivilegedCookieAccess.getValue(cookie) == null ) {
            valueElement.setAttribute("nil","true");
        }
        cookieElement.appendChild(valueElement);
        if (cookie.getDomain() != null) {
            cookieElement.appendChild(
                    createValueElement(document, "domain", cookie.getDomain()));
        }
        if (cookie.getPath() != null) {
            cookieElement.appendChild(
                    createValueElement(document, "path", cookie.getPath()));
        }
        if (cookie.isSecure()) {
            cookieElement.appendChild(
                    createBooleanValueElement(
                            document, "secure", cookie.isSecure()));
        }
        if (cookie.getMaxAge() != -1) {
            cookieElement.appendChild(
                    createIntValueElement(
                            document, "max-age", cookie.getMaxAge()));
        }
        if (cookie.getComment() != null) {
            cookieElement.appendChild(
                    createValueElement(document, "comment", cookie.getComment()));
        }
        if (cookie.getVersion() != 0) {
            cookieElement.appendChild(
                    createIntValueElement(document, "version", cookie.getVersion()));
        }
        return cookieElement;
    }

    /**
     * The element is named after the type, and its text comes from the type's own toString
     * conversion. When the value is null, the element also gets nil="true", whatever text that
     * conversion produced.
     */
    private static Element createSimpleAttributeElement(
            Document document, Attribute attribute)
            throws IllegalCharacterInXMLException {
        Element valueElement =
                createValueElement(
                        document,
                        attribute.getType().getTypeName(),
                        attribute.getType().toString(
                                attribute.getValue()));
        if(attribute.getValue() == null) {
            valueElement.setAttribute("nil","true");
        }
        return valueElement;
    }

    /**
     * Writes robot-message with the same five leading children as the other robot responses,
     * ending with the message text.
     */
    private Document convertRobotMessageResponse
            (RobotMessageResponse robotMessageResponse,
            Document document, Element rqlElement)
                    throws RQLMessageFormatException {
        Element robotMessageElement =
                document.createElement("robot-message");
        rqlElement.appendChild(robotMessageElement);

        robotMessageElement.appendChild(
                createValueElement(document,"robot-url",
                        robotMessageResponse.getRobotURL()));
        robotMessageElement.appendChild(
                createIntValueElement(document,"robot-id",
                        robotMessageResponse.getRobotId()));
        robotMessageElement.appendChild(
                createIntValueElement(document,"robot-run-id",
                        robotMessageResponse.getRobotRunId()));
        robotMessageElement.appendChild(
                createValueElement(document,"execution-id",
                        robotMessageResponse.getExecutionId()));
        robotMessageElement.appendChild(
                createDateValueElement(document,"time",
                        robotMessageResponse.getDate()));
        robotMessageElement.appendChild(
                createValueElement(document,"message",
                        robotMessageResponse.getMessage()));

        return document;
    }

    /**
     * Writes server-error with message followed by time.
     */
    private Document convertServerErrorResponse(
            ServerErrorResponse serverErrorResponse, Document document,
            Element rqlElement) throws RQLMessageFormatException {
        Element serverErrorElement =
                document.createElement("server-error");
        rqlElement.appendChild(serverErrorElement);

        Element messageElement =
                createValueElement(
                        document, "message",
                        serverErrorResponse.getErrorMessage());
        serverErrorElement.appendChild(messageElement);

        Element timeElement =
                createDateValueElement(
                        document, "time",
                        serverErrorResponse.getDate());
        serverErrorElement.appendChild(timeElement);

        return document;
    }

    /**
     * Writes server-event. The event kind goes into an event-type attribute taken from the event's
     * description, followed by execution-id and time children.
     */
    private Document convertServerExecutionEventResponse(
            ServerExecutionEventResponse serverExecutionEventResponse,
            Document document, Element rqlElement)
            throws RQLMessageFormatException {
        Element serverEventElement =
                document.createElement("server-event");
        serverEventElement.setAttribute(
                "event-type",
                serverExecutionEventResponse.getExecutionEvent()
                        .getDescription());
        rqlElement.appendChild(serverEventElement);

        Element executionIdElement =
                createValueElement(document, "execution-id",
                        serverExecutionEventResponse.getExecutionId());
        serverEventElement.appendChild(executionIdElement);

        Element timeElement =
                createDateValueElement(
                        document, "time",
                        serverExecutionEventResponse.getDate());
        serverEventElement.appendChild(timeElement);

        return document;
    }

    /**
     * Writes internal-request. The request object is serialized into an internal-object element,
     * followed by optional ip-address and host-name.
     */
    private Document convertInternalRequest(
            InternalRequest internalRequest, Document document,
            Element rqlElement) throws RQLMessageFormatException {
        Element internalRequestElement =
                document.createElement("internal-request");
        rqlElement.appendChild(internalRequestElement);

        Element internalObjectElement =
                createBase64EncodedSerializedObjectElement(document,
                        "internal-object", internalRequest.getRequestObject());
        internalRequestElement.appendChild(internalObjectElement);
        appendOptionalElement(internalRequestElement, "ip-address",
                internalRequest.getIPAddress());
        appendOptionalElement(internalRequestElement, "host-name",
                internalRequest.getHostName());

        return document;
    }

    /**
     * Writes internal-response. Here time comes first, before the serialized response object.
     */
    private Document convertInternalResponse(
            InternalResponse internalResponse, Document document,
            Element rqlElement) throws RQLMessageFormatException {
        Element internalResponseElement =
                document.createElement("internal-response");
        rqlElement.appendChild(internalResponseElement);

        internalResponseElement.appendChild(
                createDateValueElement(document, "time",
                        internalResponse.getDate()));

        Element internalObjectElement =
                createBase64EncodedSerializedObjectElement(
                        document, "internal-object",
                        internalResponse.getResponseObject());
        internalResponseElement.appendChild(internalObjectElement);

        return document;
    }

    /**
     * A ping request carries only the optional caller address and host name; with both null it is
     * an empty ping element.
     */
    private Document convertPingRequest(
            PingRequest pingRequest, Document document, Element rqlElement)
            throws RQLMessageFormatException {
        Element pingElement = document.createElement("ping");
        rqlElement.appendChild(pingElement);
        appendOptionalElement(pingElement, "ip-address",
                pingRequest.getIPAddress());
        appendOptionalElement(pingElement, "host-name",
                pingRequest.getHostName());
        return document;
    }

    /**
     * Writes status-request with four optional children, each added only when non-null, in the
     * order ip-address, host-name, username, password.
     */
    private Document convertStatusRequest(
            StatusRequest statusRequest, Document document,
            Element rqlElement) throws RQLMessageFormatException {
        Element statusElm
                = document.createElement("status-request");
        rqlElement.appendChild(statusElm);
        appendOptionalElement(statusElm,"ip-address",statusRequest.getIPAddress());
        appendOptionalElement(statusElm,"host-name",statusRequest.getHostName());
        appendOptionalElement(statusElm,"username",statusRequest.getUsername());
        appendOptionalElement(statusElm, "password",statusRequest.getPassword());
        return document;
    }

    /**
     * Writes status-response with a time element and a robot-statuses list. Each RobotStatus
     * becomes a robot-status element holding one item element per key, built by
     * createAttributeElement. These item types are not passed through the schema check.
     */
    private Document convertStatusResponse(
            StatusResponse response, Document document, Element rqlElement)
            throws RQLMessageFormatException {

        Element responseElm = document.createElement("status-response");
        rqlElement.appendChild(responseElm);

        Element timeElement =
                createDateValueElement(document, "time",
                        response.getDate());
        responseElm.appendChild(timeElement);

        Element statuses = document.createElement("robot-statuses");
        responseElm.appendChild(statuses);

        for (RobotStatus robotStatus : response.getRobotStatuses()) {
            Element element = document.createElement("robot-status");
            statuses.appendChild(element);
            for (String key : robotStatus.getKeys()) {
                // The cast to Object makes overload resolution choose an Attribute constructor
                // whose value parameter accepts an Object.
                Attribute attr = new Attribute(key, (Object)robotStatus.get(key));
                Element attributeElement = createAttributeElement(document, attr,"item");
                element.appendChild(attributeElement);
            }
        }
        return document;
    }

    /**
     * The optional caller and credential fields come first. They are followed by shutdown-method,
     * the String.valueOf of the method's getValue, and shutdown-timeout, both written
     * unconditionally.
     */
    private Document convertShutdownRequest(
            ShutdownRequest shutdownRequest, Document document,
            Element rqlElement) throws RQLMessageFormatException {
        Element shutdownElement = document.createElement("shutdown");
        rqlElement.appendChild(shutdownElement);

        appendOptionalElement(shutdownElement, "ip-address",
                shutdownRequest.getIPAddress());
        appendOptionalElement(shutdownElement, "host-name",
                shutdownRequest.getHostName());
        appendOptionalElement(shutdownElement, "username",
                shutdownRequest.getUsername());
        appendOptionalElement(shutdownElement, "password",
                shutdownRequest.getPassword());
        shutdownElement.appendChild(
                createValueElement(document,"shutdown-method",
                        String.valueOf(shutdownRequest.getShutdownMethod()
                                .getValue())));
        shutdownElement.appendChild(
                createValueElement(document, "shutdown-timeout",
                        String.valueOf(shutdownRequest.getTimeout())));
        return document;
    }

    /**
     * Writes ping-response. The status attribute and the children from uptime onward are added
     * only when the schema supports them, so a schema lacking them gets a shorter message instead
     * of an error. The fixed children come first in the order shown, then the execution-ids and
     * queued-ids lists.
     */
    private Document convertPingResponse(
            PingResponse pingResponse, Document document,
            Element rqlElement) throws RQLMessageFormatException {

        Element pingElement = document.createElement("ping-response");
        if (isSupportedAttribute("ping-response", "status")) {
            pingElement.setAttribute("status", String.valueOf(
                    pingResponse.getStatus()));
        }
        rqlElement.appendChild(pingElement);

        // These fixed children are written for every schema: string fields go through the
        // character check, and numbers are written as decimal text.
        pingElement.appendChild(createValueElement(document, "robosuite-version",
                pingResponse.getRobosuiteVersion()));
        pingElement.appendChild(createValueElement(document, "ip-address",
                pingResponse.getIPAddress()));
        pingElement.appendChild(createDateValueElement(document, "time",
                pingResponse.getDate()));
        pingElement.appendChild(createValueElement(document,"max-concurrent-robots",
                String.valueOf(pingResponse.getMaxConcurrentRobots())));
        pingElement.appendChild(createValueElement(document,"max-queue-size",
                String.valueOf(pingResponse.getMaxQueueSize())));
        pingElement.appendChild(createValueElement(document,"instance-id",
                pingResponse.getServerInstanceId()));

        //Running executions ID
        Element executionIds = document.createElement("execution-ids");
        // Each running execution id becomes an execution-id child. An empty list still gives an
        // empty execution-ids element.
        for(Iterator itr = pingResponse.getRunningExecutionIds().iterator();
            itr.hasNext(); ) {
            String str = (String)itr.next();
            executionIds.appendChild(
                    createValueElement(document,"execution-id", str));
        }
        pingElement.appendChild(executionIds);

        //Queued executions ID
        Element queueIds = document.createElement("queued-ids");
        // Queued ids reuse the execution-id tag inside queued-ids, so only the parent element
        // tells the two lists apart.
        for(Iterator itr = pingResponse.getQueuedExecutionIds().iterator();
            itr.hasNext(); ) {
            String str = (String)itr.next();
            queueIds.appendChild(
                    createValueElement(document,"execution-id", str));
        }
        pingElement.appendChild(queueIds);

        pingElement.appendChild(createValueElement(document, "license-type",
                pingResponse.getLicenseType()));
        if (isSupportedProperty("ping-response", "uptime")) {
            pingElement.appendChild(createValueElement(document, "uptime",
                    String.valueOf(pingResponse.getUptime())));
        }
        if (isSupportedProperty("ping-response", "commandLine")) {
            pingElement.appendChild(createValueElement(document, "commandLine",
                    pingResponse.getCommandLine()));
        }
        if (isSupportedProperty("ping-response", "max-jvm-mem")) {
            pingElement.appendChild(createValueElement(document, "max-jvm-mem",
                    String.valueOf(pingResponse.getMaxJVMMemory())));
        }
        if (isSupportedProperty("ping-response", "cpu-count")) {
            pingElement.appendChild(createValueElement(document, "cpu-count",
                    String.valueOf(pingResponse.getCpuCount())));
        }
        if (isSupportedProperty("ping-response", "memory-usage-above-threshold")) {
            pingElement.appendChild(createValueElement(document, "memory-usage-above-threshold",
                    String.valueOf(pingResponse.isMemoryUsageAboveThreshold())));
        }
        if(isSupportedProperty("ping-response", "settings-id")) {
            String settingsId = pingResponse.getSettingsId();
            // An empty settings id is written as n/a. A null id throws NullPointerException at the
            // equals call.
            if(settingsId.equals("")) {
                settingsId = "n/a";
            }
            pingElement.appendChild(createValueElement(document, "settings-id",
                    settingsId));
        }
        if(isSupportedProperty("ping-response", "kcu-points")) {
            // A null KCU points value is written as unlimited, otherwise as the number's text; for
            // example, 500 gives <kcu-points>500</kcu-points>.
            String kcuPointsString = pingResponse.getKcuPoints() == null ? "unlimited" : String.valueOf(pingResponse.getKcuPoints());
            pingElement.appendChild(createValueElement(document, "kcu-points",
                    kcuPointsString));
        }
        if(isSupportedProperty("ping-response", "port")) {
            pingElement.appendChild(createValueElement(document, "port",
                    String.valueOf(
                    pingResponse.getPortId())));
        }
        return document;
    }


    /**
     * Appends a value element under the parent, created with the parent's own owner document, and
     * does nothing for null. An empty string still produces an empty element.
     */
    private static void appendOptionalElement(
            Element parrent, String tagName, String value)
            throws IllegalCharacterInXMLException {
        if (value != null) {
            parrent.appendChild(createValueElement(
                    parrent.getOwnerDocument(), tagName, value));
        }
    }

    /**
     * Serializes the object through SerializationUtil and puts the resulting string in an element.
     * It uses the same 256-character text-or-CDATA threshold as createValueElement, but skips its
     * character check. A serialization failure is logged in debug mode and rethrown as
     * RQLMessageFormatException.
     */
    private static Element createBase64EncodedSerializedObjectElement(
            Document document, String tagName, Object value)
            throws RQLMessageFormatException {
        try {
            String base64 = SerializationUtil.serializeToBase64(value);
            Element element = document.createElement(tagName);
            Text valueText =
                    base64.length() < 256
                            ? document.createTextNode(base64)
                            : document.createCDATASection(base64);
            element.appendChild(valueText);
            return element;
        } catch (ObjectStreamException e) {
            if (_DEBUG.isOn()) {
                _DEBUG.log("Failed to serialize object: " + value, e);
            }
            throw new RQLMessageFormatException(e);
        }
    }

    /**
     * Recursive serializer. Elements start on a new line indented by the current depth, children
     * are written two spaces deeper, and the closing tag goes on its own line unless the first
     * child is text. For <a><b>x</b></a> it writes "\n<a>\n  <b>x</b>\n</a>". Any node type not
     * handled below throws RQLMessageFormatException.
     */
    private static void writeNode(Writer writer, int indent, Node node)
            throws RQLMessageFormatException, IOException {
        if (node.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
            // document type nodes are not written
            return;
        } else if (node.getNodeType() == Node.DOCUMENT_NODE) {
            // For a whole document, writing restarts at its first rql element, which skips the
            // doctype node and anything outside the root.
            Element rqlElement =
                    (Element)((Document)node).getElementsByTagName("rql")
                            .item(0);
            writeNode(writer, indent, rqlElement);
        } else if (node.getNodeType() == Node.TEXT_NODE) {
            writeText(writer, node.getNodeValue());
        } else if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
            writeCDATASection(writer, node.getNodeValue());
        }  else if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            // Attributes are written as name="value" with writeText escaping. That escaping covers
            // the double quote, so a quote inside a value does not end the attribute.
            writer.write(node.getNodeName());
            writer.write("=\"");
            writeText(writer, node.getNodeValue());
            writer.write('"');
        } else if (node.getNodeType() == Node.ELEMENT_NODE) {
            writer.write('\n');
            writeIndent(writer, indent);
            writer.write('<');
            writer.write(node.getNodeName());
            NamedNodeMap attributes = node.getAttributes();
            // Attributes come out in NamedNodeMap order, which the DOM implementation decides, not
            // in the order of the setAttribute calls.
            for (int i = 0; i != attributes.getLength(); i++) {
                writer.write(' ');
                writeNode(writer, indent, attributes.item(i));
            }

            NodeList children = node.getChildNodes();
            final int numberOfChildren = children.getLength();
            // An element with no children, such as a value element built from null, is written as
            // a self-closing tag.
            if (numberOfChildren == 0) {
				writer.write("/>");
			} else {
				writer.write('>');
				for (int i = 0; i != numberOfChildren; i++) {
					writeNode(writer, indent + 2, children.item(i));
				}

				// CDATASection extends Text in the DOM, so value elements holding CDATA are also
				// closed on the same line. Only elements whose first child is not text get the
				// closing tag on a new line.
				if (!(node.getFirstChild() instanceof Text)) {
					writer.write('\n');
					writeIndent(writer, indent);
				}
				writer.write("</");
				writer.write(node.getNodeName());
				writer.write('>');
			}
        } else {
            throw new RQLMessageFormatException(
                    "Unknown node type: " + node.getNodeType());
        }
    }

    /**
     * Writes one space per indent step; an indent of 0 writes nothing.
     */
    private static void writeIndent(Writer writer, int indent)
            throws IOException {
        for (int i = 0; i < indent; i++) {
            writer.write(' ');
        }
    }

    /**
     * Escapes the five XML special characters and copies everything else unchanged. It serves both
     * text nodes and attribute values, so quotes and apostrophes are escaped in text content too.
     * For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static void writeText(Writer writer, String text)
            throws IOException {
        for (int i = 0; i != text.length(); i++) {
            final char ch = text.charAt(i);
            switch (ch) {
                case '<':
                    writer.write("&lt;");
                    break;
                case '>':
                    writer.write("&gt;");
                    break;
                case '&':
                    writer.write("&amp;");
                    break;
                case '"':
                    writer.write("&quot;");
                    break;
                case '\'':
                    writer.write("&apos;");
                    break;
                default:
                    writer.write(ch);
            }
        }
    }

    /**
     * Writes the text inside one or more CDATA sections, so that a literal ]]> in the text never
     * closes the section early.
     */
    private static void writeCDATASection(Writer writer, String text)
            throws IOException {
        final String CDATA_START = "<![CDATA[";
        final String CDATA_END = "]]>";

        writer.write(CDATA_START);

        // an end sequence (']]>') inside the text is split by closing
        // the section after ']]' and opening a new one before '>'

        // number of ']' we've seen before
        int endFinder = 0;

        final int length = text.length();
        for(int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            switch(ch) {
                case ']':
                    // endFinder counts consecutive ']' characters but stops at 2. Any run of two
                    // or more brackets followed by '>' therefore counts as an end marker; ]]]> is
                    // split too.
                    if(endFinder < 2) {
                        endFinder++;
                    }
                    writer.write(ch);
                    break;
                case '>':
                    // we've got here end sequence marker
                    if(endFinder == 2) {
                        writer.write(CDATA_END);
                        writer.write(CDATA_START);
                    }
                // The '>' case falls through to default, so after the split the '>' itself is
                // written here and the bracket count is reset. Traced on a]]>b: a, ] and ] are
                // written; at '>' the count is 2, so ]]><![CDATA[ is inserted, then > and b
                // follow, giving <![CDATA[a]]]]><![CDATA[>b]]>.
                default:
                    writer.write(ch);
                    endFinder = 0;
            }
        }

        writer.write(CDATA_END);
    }

    /**
     * Rejects a null stream at once and adds buffering unless the stream is already a
     * BufferedOutputStream. In debug mode the logging wrapper goes outermost, so it sees bytes
     * before they are buffered. The debug check happens only here, so turning debugging on later
     * does not wrap an existing writer's stream.
     */
    public XMLRQLWriter(OutputStream out, RQLSchema schema) {
        if (out == null) {
            throw new NullPointerException();
        }

        if (!(out instanceof BufferedOutputStream)) {
            out = new BufferedOutputStream(out);
        }

        if(_DEBUG.isOn()) {
            out = new LoggingFilterOutputStream(out);
        }

        _out = out;
        _schema = schema;
    }

    /**
     * Uses the newest schema from RQLSchemaProvider.
     */
    public XMLRQLWriter(OutputStream out) {
        this(out, RQLSchemaProvider.latestSchema());
    }

    /**
     * Writes one complete message. convert builds the whole tree first, so a conversion error
     * leaves the stream untouched. Then come the XML text, a single byte 4 as the end marker, and
     * a flush so the message leaves the buffer.
     */
    @Override
    public void write(RQLConstruct construct)
            throws RQLException {
        try {
            Document doc = convert(construct);
            if (_DEBUG.isOn()) {
                _DEBUG.log("Sending XML message.");
            }
            serialize(doc, _out);
            // The end marker is a raw byte written straight to the stream, outside the schema's
            // character encoding.
            _out.write(4);
            _out.flush();
        } catch (RQLMessageFormatException e) {
            if(_DEBUG.isOn()) {
                _DEBUG.log(e);
            }
            throw e;
        } catch (IOException e) {
            if(_DEBUG.isOn()) {
                _DEBUG.log(e);
            }

            // I/O failures that SocketUtil classifies as a lost connection become
            // ConnectionLostException; every other I/O failure is wrapped in RQLException.
            if (SocketUtil.isConnectionLostException(e)) {
                throw new ConnectionLostException(e);
            }

            throw new RQLException(e);
        }  catch (RuntimeException e) {
            if(_DEBUG.isOn()) {
                _DEBUG.log(e);
            }
            throw e;
        }
    }

    /**
     * Emits the schema's header, a newline and the doctype as raw strings, then the root element
     * via writeNode, all through an OutputStreamWriter in the schema's encoding. The writer is
     * flushed so its encoded characters reach the stream before write adds byte 4. It is not
     * closed, since closing an OutputStreamWriter closes the underlying stream.
     */
    private void serialize(Document doc, OutputStream out)
            throws IOException, RQLMessageFormatException {
        Writer writer = new OutputStreamWriter(out, _schema.getEncoding());
        writer.write(_schema.getXMLHeader());
        writer.write('\n');
        writer.write(_schema.getDocType());
        writeNode(writer, 0, doc.getDocumentElement());
        writer.flush();
    }

    /**
     * Debug-only tee that passes bytes on, keeps a copy of the current message, and logs it when
     * the end byte 4 is seen.
     */
    private static class LoggingFilterOutputStream
            extends FilterOutputStream {
        /**
         * Bytes of the message in progress. A fresh buffer replaces it after each log.
         */
        private ByteArrayOutputStream _loggerOut;

        public LoggingFilterOutputStream(OutputStream out) {
            super(out);
            _loggerOut = new ByteArrayOutputStream(1024);
        }

        /**
         * The end byte itself is passed on but not stored, so the log shows only the XML text.
         */
        @Override
        public void write(int b) throws IOException {
            super.write(b);
            if (b != 4) { // 4 = end of transmission.
                _loggerOut.write(b);
            } else {
                logBytes();
            }
        }

        /**
         * FilterOutputStream's array write sends each byte through write(int) above, which stores
         * it and logs at byte 4. The loop below then scans the same range for the end byte.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            super.write(b, off, len);
            final int last = off + len;
            for (int i = off; i < last; i++) {
                if (b[i] == 4) {
                    logBytes();
                    return;
                }
            }
        }

        /**
         * Decodes the stored bytes as UTF-8, whatever encoding the schema uses, then logs the text
         * and the byte count. The finally block starts a new buffer even when decoding fails, so
         * each message is logged on its own.
         */
        private void logBytes() {
            try {
                _DEBUG.log(_loggerOut.toString("UTF-8"));
                _DEBUG.log("Sent " + _loggerOut.size() + " bytes.");
            } catch (UnsupportedEncodingException e) {
                _DEBUG.log(
                        "Unable to convert received bytes "
                                + "(wrong encoding)", e);
            } finally {
                _loggerOut = new ByteArrayOutputStream(1024);
            }
        }
    }
}
