package com.torvelia.robosuite.api.java.rql.io.xml;

import com.torvelia.robosuite.api.java.rql.RQLProtocolException;
import com.torvelia.robosuite.api.java.rql.construct.Attribute;
import com.torvelia.robosuite.api.java.rql.construct.AttributeType;
import com.torvelia.robosuite.api.java.rql.construct.Binary;
import com.torvelia.robosuite.api.java.rql.construct.CommonRobotEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.Cookie;
import com.torvelia.robosuite.api.java.rql.construct.Cookies;
import com.torvelia.robosuite.api.java.rql.construct.CustomEnvironment;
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
 * RQL reader for XML.
 */
public class XMLRQLReader implements RQLReader {

  /**
   * The debug instance.
   */
  private static final Debug _DEBUG = Debug.getDebug(XMLRQLReader.class);
  
  /**
   * Resolves the DTD for the RQL schema.
   */
  private static final EntityResolver ENTITY_RESOLVER = new EntityResolver() {
    public InputSource resolveEntity(String publicId, String systemId) {
      return new InputSource(RQLSchemaProvider.findByPublicID(publicId).getInputStream());
    }
  };
  
  /**
   * The input stream to read from.
   */
  private final InputStream _in;
  
  /**
   * The schema of the last construct returned.
   */
  private RQLSchema _schemaOfLastConstruct;
  
  /**
   * Reads (and parses) a DOM Document from an InputStream.
   * 
   * @param in The InputStream.
   * 
   * @return The DOM Document.
   * 
   * @throws RQLProtocolException 
   *         If parsing the data from the stream fails.
   * @throws IOException 
   *         If reading the stream fails.
   * @throws XMLParserException 
   *         If parsing the data from the stream fails.
   */
  private static Document readDOMDocument(InputStream in) throws RQLProtocolException, IOException, XMLParserException {
    return DOMUtil.parseDocument(new InputSource(in), ENTITY_RESOLVER); 
  }
  
  /**
   * Parses a DOM Document into an RQL object.
   * 
   * @param document The document to parse.
   * 
   * @return The RQL object.
   * 
   * @throws RQLMessageFormatException 
   *         If the Document does not follow the RQL specification.
   */
  private static RQLConstruct parseDOMDocument(Document document) throws RQLMessageFormatException {
    return convert(document);
  }
  
  /**
   * Converts a DOM Document into an RQL object.
   * 
   * @param document The Document to convert.
   * 
   * @return The RQL object.
   * 
   * @throws RQLMessageFormatException 
   *         If the Document does not follow the RQL specification.
   */
  private static RQLConstruct convert(Document document) throws RQLMessageFormatException {
    Element rqlElement = DOMUtil.childElement(document, "rql");
    return convert(rqlElement, false);
  }
  
  /**
   * Parses an RQL Element.
   * 
   * @param rqlElement
   *        The Element to parse.
   *        
   * @param multiplexingElement
   *        If the Element is an multiplexing request/response.
   * 
   * @return
   *        The RQL object.
   *        
   * @throws RQLMessageFormatException
   *        If the document is not an RQL message or if the document does not
   *        follow the RQL specification.
   */
  private static RQLConstruct convert(Element rqlElement, boolean multiplexingElement) throws RQLMessageFormatException {
      Element element = DOMUtil.childElement(rqlElement, "multiplexing-connection-request");
      if(element != null) {
        return convertMultiplexingConnectionRequest();
      }
      
      element = DOMUtil.childElement(rqlElement, "multiplexing-connection-response");
      if(element != null) {
        return convertMultiplexingConnectionResponse(element);
      }
      
      element = DOMUtil.childElement(rqlElement, "multiplexing-virtual-connection-closed");
      if(element != null) {
        return convertMultiplexingVirtualConnectionClosed(element);
      }
      
      element = DOMUtil.childElement(rqlElement, "multiplexing-wrapper");
      if(element != null) {
        if(multiplexingElement) {
          throw new RQLMessageFormatException("Nested <multiplexing-wrapper>'s not allowed");
        }
        String muxId = element.getAttribute("mux-id");
        return new MultiplexingRQLConstruct(muxId, convert(element, true));
      }
    
    
    element = DOMUtil.childElement(rqlElement, "execute");
    if(element != null) {
      return convertExecuteRequest(element);
    }
    
    element = DOMUtil.childElement(rqlElement, "stop");
    if(element != null) {
      return convertStopRequest(element);
    }
    
    element = DOMUtil.childElement(rqlElement, "server-event");
    if(element != null) {
      return convertServerEvent(element);
    }
    
    element = DOMUtil.childElement(rqlElement, "server-error");
    if(element != null) {
      return convertServerError(element);
    }
    
    element = DOMUtil.childElement(rqlElement, "robot-object");
    if(element != null) {
      return convertRobotObject(element);
    }
    
    element = DOMUtil.childElement(rqlElement, "robot-message");
    if(element != null) {
      return convertRobotMessage(element);
    }
    
    element = DOMUtil.childElement(rqlElement, "robot-error");
    if(element != null) {
      return convertRobotError(element);
    }
    
    element = DOMUtil.childElement(rqlElement, "ping");
    if(element != null) {
      return convertPingRequest(element);
    }

    element = DOMUtil.childElement(rqlElement, "ping-response");
    if(element != null) {
      return convertPingResponse(element);
    }
    
    element = DOMUtil.childElement(rqlElement, "internal-request");
    if(element != null) {
      return convertInternalRequest(element);
    }
    
    element = DOMUtil.childElement(rqlElement, "internal-response");
    if(element != null) {
      return convertInternalResponse(element);
    }

    element = DOMUtil.childElement(rqlElement, "shutdown");
    if(element != null) {
      return convertShutdownRequest(element);
    }
    
    element = DOMUtil.childElement(rqlElement, "status-response");
    if(element != null) {
      return convertStatusResponse(element);
    }
    
    element = DOMUtil.childElement(rqlElement, "status-request");
    if(element != null) {
      return convertStatusRequest(element);
    }
    
    throw new RQLMessageFormatException("Unknown RQL request/response type! " + 
        rqlElement.getFirstChild().getNodeName());
  }
  
  private static RQLConstruct convertMultiplexingConnectionResponse(Element element) {
    boolean succes = DOMUtil.childElementContentAsBoolean(element, "succes");
    String errorMessage = null;
    Element msg = DOMUtil.childElement(element, "message");
    if(msg != null) {
      errorMessage  = contentTrimmed(msg);
    }
    Date date = childElementContentAsDate(element, "time");
    return new MultiplexingConnectionResponse(succes, errorMessage, date);
  }
  
  private static RQLConstruct convertMultiplexingConnectionRequest() {
    return new MultiplexingConnectionRequest();
  }

  private static RQLConstruct convertMultiplexingVirtualConnectionClosed(Element element) {
    Date date = childElementContentAsDate(element, "time");
    return new MultiplexingVirtualConnectionClosed(date);
  }
  
  private static ExecuteRequest convertExecuteRequest(Element element) throws RQLMessageFormatException {
    String robotURL = DOMUtil.childElementContent(element, "robot-url").trim();
    RobotLibrary robotLibrary = convertRobotLibrary(DOMUtil.childElement(element, "robot-library"));

    Element environmentsElement = DOMUtil.childElement(element, "environments");
    List environments = new ArrayList();
    NodeList environmentNodes = environmentsElement.getChildNodes();
    for(int i = 0; i < environmentNodes.getLength(); i ++) {
      Node n = environmentNodes.item(i);
      if(n instanceof Element) {
        environments.add(convertEnvironment((Element) n));
      }
    }
    
    String ipAddress = DOMUtil.childElementContent(element, "ip-address", null);
    String hostName = DOMUtil.childElementContent(element, "host-name", null);
    String username = DOMUtil.childElementContent(element, "username", null);
    String password = DOMUtil.childElementContent(element, "password", null);
    
    String projectName = DOMUtil.childElementContent(element, "project-name", null);
    String executionId = DOMUtil.childElementContent(element, "execution-id", null);
    
    return RQLRequestFactory.createExecuteRequest(robotURL, robotLibrary, new Environments(environments), 
        hostName, ipAddress, username, password, projectName, executionId);
  }

  /**
   * Converts a DOM element into an Environment.
   * 
   * @param environmentElement
   *        The DOM Element to convert.
   * 
   * @return
   *        The Environment.
   * 
   * @throws RQLMessageFormatException
   *        If the DOM Element was in an invalid format.
   */
  public static Environment convertEnvironment(Element environmentElement) throws RQLMessageFormatException {
    String elementName = environmentElement.getNodeName();
    if("custom-env".equals(elementName)) {
      return convertGenericEnvironment(environmentElement);
    }
    else if("common-env".equals(elementName)) {
      return convertCommonRobotEnvironment(environmentElement);
    }
    else if("simple-robot-info-env".equals(elementName)) {
      throw new RQLMessageFormatException("SimpleRobotInfoEnvironment is no longer supported.");
    }
    else if("database-robot-info-env".equals(elementName)) {
      throw new RQLMessageFormatException("DatabaseRobotInfoEnvironment is no longer supported.");
    }
    else if("database-storage-env".equals(elementName)) {
      throw new RQLMessageFormatException("DatabaseStorageEnvironment is no longer supported.");
    }
    else if("file-storage-env".equals(elementName)) {
      throw new RQLMessageFormatException("FileStorageEnvironment is no longer supported.");
    }
    else if("multiple-files-storage-env".equals(elementName)) {
      throw new RQLMessageFormatException("MultipleFilesStorageEnvironment is no longer supported.");
    }
    else if("email-message-env".equals(elementName)) {
      return convertEmailMessageEnvironment(environmentElement);
    }
    else if("database-message-env".equals(elementName)) {
      throw new RQLMessageFormatException("DatabaseMessageEnvironment is no longer supported.");
    }
    else if("file-message-env".equals(elementName)) {
      throw new RQLMessageFormatException("FileMessageEnvironment is no longer supported.");
    }
    else if("aggregate-message-env".equals(elementName)) {
      throw new RQLMessageFormatException("AggregateMessageEnvironment is no longer supported.");
    }
    else if("input-object-env".equals(elementName)) {
      return convertInputObjectEnvironment(environmentElement);
    }
    else {
      return null;
    }
  }
  
  /**
   * Converts a document element representing a custom environment into an
   * CustomEnvironment object.
   * 
   * @param element
   *        The document element to parse.
   *        
   * @return 
   *        The CustomEnvironment resulting from the parsing.
   *        
   * @throws RQLMessageFormatException
   *        If the document is in an invalid format.
   */
  private static CustomEnvironment convertGenericEnvironment(Element element) throws RQLMessageFormatException {
    Properties properties = new Properties();
    NodeList propertyElements = element.getElementsByTagName("property");
    for(int i = 0; i < propertyElements.getLength(); i ++) {
      Element propertyElement = (Element) propertyElements.item(i);
      String name = propertyElement.getAttribute("name");
      String value = DOMUtil.content(propertyElement, "");
      
      properties.setProperty(name, value);
    }
    
    String className = element.getAttribute("class");
    try {
      Class genericEnvironmentClass = Class.forName(className, false, XMLRQLReader.class.getClassLoader());
      if(!CustomEnvironment.class.isAssignableFrom(genericEnvironmentClass)) {
        throw new RQLMessageFormatException("Unable to instantiate custom environment");
      }
      Constructor constructor = genericEnvironmentClass.getConstructor(
          new Class[] {Properties.class});
      
      return (CustomEnvironment) constructor.newInstance(new Object[] {properties});
    }
    catch(ClassNotFoundException e) {
      throw new RQLMessageFormatException("Unable to instantiate custom environment", e);
    }
    catch(IllegalAccessException e) {
      throw new RQLMessageFormatException("Unable to instantiate custom environment", e);
    }
    catch(NoSuchMethodException e) {
      throw new RQLMessageFormatException("Unable to instantiate custom environment", e);
    }
    catch(InvocationTargetException e) {
      throw new RQLMessageFormatException("Unable to instantiate custom environment", e);
    }
    catch(InstantiationException e) {
      throw new RQLMessageFormatException("Unable to instantiate custom environment", e);
    }
  }
  
  /**
   * Converts a document element representing an input object environment
   * into an InputObjectEnvironment object.
   * 
   * @param element
   *        The document element to parse.
   *        
   * @return
   *        The InputObjectEnvironment.
   */
  private static InputObjectEnvironment convertInputObjectEnvironment(Element element) {
    List objects = new ArrayList();
    Iterator i = DOMUtil.childElements(element, "object").iterator();
    while(i.hasNext()) {
      Element objectElement = (Element) i.next();
      String name = objectElement.getAttribute("name");
      
      List attributes = convertAttributes(objectElement);
      objects.add(new RQLObject(name, attributes));
    }
    return new InputObjectEnvironment(new RQLObjects(objects));
  }
  
  /**
   * Converts a document element representing a common robot environment into a
   * CommonRobotEnvironment object.
   * 
   * @param element
   *        The document element to parse.
   *        
   * @return
   *        The CommonRobotEnvironment.
   */
  private static CommonRobotEnvironment convertCommonRobotEnvironment(Element element) {
    boolean bypassObjectRefinder = DOMUtil.childElementContentAsBoolean(
        element, "bypass-model-done-filter", /*default*/ false);
    
    int maxTimeTotal = DOMUtil.childElementContentAsInt(element, "max-time-total", 24*60*60);
    int maxTimeObject = DOMUtil.childElementContentAsInt(element, "max-time-object", 10*60);
    int minNumObjects = DOMUtil.childElementContentAsInt(element, "min-num-objects", 1);
    int maxNumObjects = DOMUtil.childElementContentAsInt(element, "max-num-objects", 1000000);
    boolean stopRobotWhenMaxObject = DOMUtil.childElementContentAsBoolean(element, "stop-robot-when-max-object", /*default*/ false);
    int maxEmails = DOMUtil.childElementContentAsInt(element, "max-emails", -1);
    int maxJavaScriptInstructions = DOMUtil.childElementContentAsInt(element, "max-javascript-instructions", -1);
    int maxHttpRequests = DOMUtil.childElementContentAsInt(element, "max-http-requests", -1);
    int maxLoadedBytes = DOMUtil.childElementContentAsInt(element, "max-loaded-bytes", -1);
    int maxExecutedSteps = DOMUtil.childElementContentAsInt(element, "max-executed-steps", -1);
    boolean stopIfClientDies = DOMUtil.childElementContentAsBoolean(element, "stop-if-client-dies", /*default*/ false);
    boolean stopOnApiException = DOMUtil.childElementContentAsBoolean(element, "stop-on-api-exception", false);
    
    return new CommonRobotEnvironment(bypassObjectRefinder, maxTimeTotal, maxTimeObject,
        minNumObjects, maxNumObjects, stopRobotWhenMaxObject, maxEmails,
        maxJavaScriptInstructions, maxHttpRequests, maxLoadedBytes,
        maxExecutedSteps, stopOnApiException, stopIfClientDies);
  }
  
  /**
   * Converts a document element representing an email message environment into
   * an EmailMessageEnvironment object.
   * 
   * @param element
   *        The document element to parse.
   * 
   * @return
   *        The EmailMessageEnvironment object. 
   */
  private static EmailMessageEnvironment convertEmailMessageEnvironment(Element element) {
    String emailAddress = childElementContentTrimmed(element, "email-address");
    String mailServer = childElementContentTrimmed(element, "mail-server");
    
    return new EmailMessageEnvironment(emailAddress, mailServer);
  }
  
  /**
   * Converts a document element into a MessageEnvironment object.
   * 
   * @param element
   *        The document element to parse.
   *        
   * @return
   *        The MessageEnvironment object. 
   *        
   * @throws RQLMessageFormatException
   *        If the document is in an invalid format.
   */
  private static MessageEnvironment convertMessageEnvironmentElement(Element element) throws RQLMessageFormatException {
    String elementName = element.getNodeName();
    if(elementName.equals("database-message-env")) {
      throw new RQLMessageFormatException("DatabaseMessageEnvironment is no longer supported.");
    }
    else if(elementName.equals("email-message-env")) {
      return convertEmailMessageEnvironment(element);
    }
    else if(elementName.equals("file-message-env")) {
      throw new RQLMessageFormatException("FileMessageEnvironment is no longer supported.");
    }
    else if(elementName.equals("aggregate-message-env")) {
      throw new RQLMessageFormatException("AggregateMessageEnvironment is no longer supported.");
    }
    
    throw new RQLMessageFormatException("Unknown message environment type: " + elementName);
  }
  
  /**
   * Converts a document element into a RobotLibrary object.
   * 
   * @param element
   *        The document element to parse.
   * 
   * @return
   *        The RobotLibrary object. 
   */
  private static RobotLibrary convertRobotLibrary(Element element) {
    if(element == null) {
      return null;
    }
    
    if(DOMUtil.childElement(element, "default-robot-library") != null) {
      return RQLRequestFactory.DEFAULT_ROBOT_LIBRARY;
    }
    
    Element embeddedPackedRobotLibraryElement = DOMUtil.childElement(element, "embedded-file-robot-library");
    if(embeddedPackedRobotLibraryElement != null) {
      String base64 = contentTrimmed(embeddedPackedRobotLibraryElement);
      return new EmbeddedFileBasedRobotLibrary(new Binary(base64));
    }
    
    Element urlReferencePackedRobotLibraryElement = DOMUtil.childElement(element, "url-file-robot-library");
    if(urlReferencePackedRobotLibraryElement != null) {
      String url = contentTrimmed(urlReferencePackedRobotLibraryElement);
      if (urlReferencePackedRobotLibraryElement.hasAttribute("cache-timeout")) {
        return new URLFileBasedRobotLibrary(url, Integer.parseInt(urlReferencePackedRobotLibraryElement.getAttribute("cache-timeout")));
      }
      else {
        return new URLFileBasedRobotLibrary(url);
      }
    }
    
    Element directoryBasedRobotLibraryElement = DOMUtil.childElement(element, "url-folder-robot-library");
    if(directoryBasedRobotLibraryElement != null) {
      String directoryName = contentTrimmed(directoryBasedRobotLibraryElement);
      return new URLFolderBasedRobotLibrary(directoryName);
    }
    
    Element repositoryRobotLibraryElement = DOMUtil.childElement(element, "repository-robot-library");
    if(repositoryRobotLibraryElement != null) {
      String url = repositoryRobotLibraryElement.getAttribute("repository-url");
      String projectName = repositoryRobotLibraryElement.getAttribute("project-name");
      long cacheTimeout = Long.parseLong(repositoryRobotLibraryElement.getAttribute("cache-timeout"));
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
    
    return null;
  }
  
  /**
   * Converts a document element into a StopRequest object.
   * 
   * @param stopRequestElement
   *        The document element to parse.
   *        
   * @return
   *        The StopRequest object.
   */
  private static StopRequest convertStopRequest(Element stopRequestElement) {
    String executionId;
    
    executionId = childElementContentTrimmed(stopRequestElement, "execution-id");
    
    String ipAddress = DOMUtil.childElementContent(stopRequestElement, "ip-address", null);
    String hostName = DOMUtil.childElementContent(stopRequestElement, "host-name", null);
    String username = DOMUtil.childElementContent(stopRequestElement, "username", null);
    String password = DOMUtil.childElementContent(stopRequestElement, "password", null);
    return RQLRequestFactory.createStopRequest(executionId, hostName, ipAddress, username, password);
  }
  
  /**
   * Converts a document element representing a server event into a
   * ServerExecutionEventResponse object.
   * 
   * @param serverEventElement
   *        The document element to parse.
   *        
   * @return
   *        The ServerExecutionEventResponse object.
   */
  private static ServerExecutionEventResponse convertServerEvent(Element serverEventElement) {
    String eventTypeStr = serverEventElement.getAttribute("event-type");
    Date date = childElementContentAsDate(serverEventElement, "time");
    ExecutionEvent event = ExecutionEvent.parseExecutionEvent(eventTypeStr);
    
    String executionId = DOMUtil.childElementContent(serverEventElement, "execution-id").trim();
    
    return new ServerExecutionEventResponse(date, event, executionId);
  }
  
  /**
   * Converts a document element representing a server error document into a
   * ServerErrorResponse object.
   * 
   * @param element
   *        The document element to parse.
   *        
   * @return
   *        The ServerErrorResponse object.
   */
  private static ServerErrorResponse convertServerError(Element element) {
    String message = DOMUtil.childElementContent(element, "message");
    Date date = childElementContentAsDate(element, "time");
    return new ServerErrorResponse(date, message);
  }
  
  /**
   * Converts a document element representing a robot object response into a
   * RobotOutputObjectResponse object.
   * 
   * @param element
   *        The document element to parse.
   * 
   * @return
   *        The RobotOutputObjectResponse object.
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
    
    return new RobotOutputObjectResponse(date, robotURL, executionId, robotRunId, robotID, 
        outputObject);
  }
  
  /**
   * Converts a document element representing an internal request into an 
   * InternalRequest object.
   * 
   * @param internalRequestElement
   *        The document element to parse.
   * 
   * @return
   *        The InternalRequest object.
   *        
   * @throws RQLMessageFormatException
   *        If the document is in an invalid format.
   */
  private static InternalRequest convertInternalRequest(Element internalRequestElement) throws RQLMessageFormatException {
    Element internalObjectElement = DOMUtil.childElement(internalRequestElement, "internal-object");
    Object internalObject = convertInternalObject(internalObjectElement);
    
    String ipAddress = DOMUtil.childElementContent(internalRequestElement, "ip-address", null);
    String hostName = DOMUtil.childElementContent(internalRequestElement, "host-name", null);
    
    return RQLRequestFactory.createInternalRequest(internalObject, hostName, ipAddress);
  }
  
  /**
   * Converts a document element representing an internal response into an 
   * InternalResponse object.
   * 
   * @param internalRequestElement
   *        The document element to parse.
   * 
   * @return
   *        The InternalResponse object.
   *        
   * @throws RQLMessageFormatException
   *        If the document is in an invalid format.
   */
  private static InternalResponse convertInternalResponse(Element internalRequestElement) throws RQLMessageFormatException {
    Element internalObjectElement = DOMUtil.childElement(internalRequestElement, "internal-object");
    Object internalObject = convertInternalObject(internalObjectElement);
    Date time = childElementContentAsDate(internalRequestElement, "time");
    
    return new InternalResponse(internalObject, time);
  }
  
  /**
   * Converts a document element representing a ping request into a 
   * PingRequest object.
   * 
   * @param pingRequest
   *        The document element to parse.
   *        
   * @return
   *        The PingRequest object.
   */
  private static PingRequest convertPingRequest(Element pingRequest) {
    String ipAddress = DOMUtil.childElementContent(pingRequest, "ip-address", null);
    String hostName = DOMUtil.childElementContent(pingRequest, "host-name", null);
    return RQLRequestFactory.createPingRequest(hostName, ipAddress);
  }
  
  private static ShutdownRequest convertShutdownRequest(Element element) throws RQLMessageFormatException {
    String ipAddress = DOMUtil.childElementContent(element, "ip-address", null);
    String hostName = DOMUtil.childElementContent(element, "host-name", null);
    String userName = DOMUtil.childElementContent(element, "username", null);
    String password = DOMUtil.childElementContent(element, "password", null);
    
    int methodRaw = Integer.parseInt(DOMUtil.childElementContent(element, "shutdown-method"));
    int timeout = Integer.parseInt(DOMUtil.childElementContent(element, "shutdown-timeout", "-1"));
    
    ShutdownMethod method = ShutdownMethod.fromInt(methodRaw);
    if (method == null) {
      throw new RQLMessageFormatException("shutdown-method with a value of " + methodRaw + " is not a valid");
    }
    return new ShutdownRequest(method, timeout, hostName, ipAddress, userName, password);
  }
  
  private static RQLConstruct convertStatusRequest(Element element) {
    String ipAddress = DOMUtil.childElementContent(element, "ip-address", null);
    String hostName = DOMUtil.childElementContent(element, "host-name", null);
    String user = DOMUtil.childElementContent(element, "username", null);
    String pass = DOMUtil.childElementContent(element, "password", null);
    
    return new StatusRequest(hostName, ipAddress, user, pass);
  }
  
  private static RQLConstruct convertStatusResponse(Element responseElement) {
    ArrayList<RobotStatus> robotStatuses = new ArrayList<RobotStatus>();
    
    Date time = childElementContentAsDate(responseElement, "time");
    Element statuses = DOMUtil.childElement(responseElement, "robot-statuses");
    List<Element> list = DOMUtil.childElements(statuses, "robot-status");
    for(Element items: list){
      AbstractMap<String, Object> map = new HashMap<String, Object>();
      for(Node item = items.getFirstChild(); item != null; item = item.getNextSibling()) { 
        if(!(item instanceof Element)) {
          continue;
        }
        Attribute attribute = convertAttribute((Element)item);
        String key = attribute.getName();
        map.put(key, attribute.getValue());
      }
      robotStatuses.add(new RobotStatus(map));
    }
   return new StatusResponse(robotStatuses, time);
  }
  
  /**
   * Converts a document element representing a ping response into a PingResponse object.
   * 
   * @param element
   *        The document element to parse.
   *        
   * @return
   *        The PingResponse object.
   */
  private static PingResponse convertPingResponse(Element element){
    Date time = childElementContentAsDate(element, "time");
    int status = Integer.parseInt(element.getAttribute("status"));
    String roboSuiteVersion = DOMUtil.childElementContent(element, "robosuite-version").trim();
    String ipAddress = DOMUtil.childElementContent(element, "ip-address", "").trim();
    int maxRobots = Integer.parseInt(DOMUtil.childElementContent(element, "max-concurrent-robots"));
    int maxQueue = Integer.parseInt(DOMUtil.childElementContent(element, "max-queue-size"));
    String instanceId = DOMUtil.childElementContent(element, "instance-id");
    
    Element ids = DOMUtil.childElement(element, "execution-ids");
    List idList = DOMUtil.childElements(ids, "execution-id");
    Set<String> runningIds = new HashSet<String>(idList.size());
    for(Iterator itr = idList.iterator(); itr.hasNext(); ){
      runningIds.add(DOMUtil.content((Element)itr.next()));
    }
    
    ids = DOMUtil.childElement(element, "queued-ids");
    idList = DOMUtil.childElements(ids, "execution-id");
    Set<String> queuedExecutionIds = new HashSet<String>(idList.size());
    for(Iterator itr = idList.iterator(); itr.hasNext(); ){
      queuedExecutionIds.add(DOMUtil.content((Element)itr.next()));
    }
    
    String licenseType = DOMUtil.childElementContent(element, "license-type");
    long uptime = Long.parseLong(DOMUtil.childElementContent(element, "uptime"));
    String commandLine = DOMUtil.childElementContent(element, "commandLine");
    long maxJVMMemory = Long.parseLong(DOMUtil.childElementContent(element, "max-jvm-mem"));
    int cpuCount = Integer.parseInt(DOMUtil.childElementContent(element, "cpu-count"));
    
    return new PingResponse(time, roboSuiteVersion, ipAddress, status, maxRobots, maxQueue, 
        instanceId, runningIds, queuedExecutionIds, licenseType, uptime, commandLine, maxJVMMemory, cpuCount); 
  }
  
  /**
   * Converts a document element representing a serialized object into the 
   * deserialized object.
   * 
   * @param internalObjectElement
   *        The document element to parse.
   *        
   * @return
   *        The deserialized object.
   *        
   * @throws RQLMessageFormatException
   *        If the document or object is in an invalid format.
   */
  private static Object convertInternalObject(Element internalObjectElement) throws RQLMessageFormatException {
    try {
      String base64 = contentTrimmed(internalObjectElement);
      
      return SerializationUtil.deserializeFromBase64(base64);
    }
    catch(ObjectStreamException e) {
      if(_DEBUG.isOn())
        _DEBUG.log("Could not deserialize object", e);
      throw new RQLMessageFormatException("Could not deserialize object", e);
    }
    catch(ClassNotFoundException e) {
      if(_DEBUG.isOn())
        _DEBUG.log("Could not deserialize object", e);
      throw new RQLMessageFormatException("Could not deserialize object", e);
    }
  }
  
  /**
   * Converts a document element representing a list of attributes into a list
   * of attribute objects.
   * 
   * @param objectElement
   *        The document element to parse.
   *        
   * @return
   *        The list of attributes.
   */
  public static List convertAttributes(Element objectElement) {
    List attributes = new ArrayList();
    Iterator i = DOMUtil.childElements(objectElement, "attribute").iterator();
    while(i.hasNext()) {
      Element attributeElement = (Element) i.next();
      attributes.add(convertAttribute(attributeElement));
    }
    return attributes;
  }
  
  /**
   * Converts a document element representing an attribute value into an
   * attribute object.
   * 
   * @param element
   *        The document element to parse.
   *        
   * @return
   *        The attribute.
   */
  private static Attribute convertAttribute(Element element) {
    Element valueElement = getFirstChildElement(element);
    
    String name = element.getAttribute("name");
    String type = valueElement.getNodeName();
    String nil = valueElement.getAttribute("nil");
    boolean isNull = nil != null && Boolean.valueOf(nil).booleanValue();
    
    if(!isNull) {
      if(AttributeType.SESSION.getTypeName().equals(type)) {
        return new Attribute(name, convertSession(valueElement));
      }
      else if(AttributeType.COOKIES.getTypeName().equals(type)) {
        return new Attribute(name, convertCookies(valueElement));
      }
    }
    
    return isNull ? new Attribute(name, null, type) 
      : new Attribute(name, DOMUtil.content(valueElement, ""), type);
  }
  
  /**
   * Converts an element containing a session document into a Session object.
   * 
   * @param element
   *        The document element to parse.
   *        
   * @return
   *        The Session object.
   */
  private static Session convertSession(Element element) {
    Binary document = childElementContentBinary(element, "document", null);
    String documentURL = DOMUtil.childElementContent(element, "document-url", null);
    String referrerURL = DOMUtil.childElementContent(element, "referrer-url", null);
    List cookies = convertCookies(DOMUtil.childElement(element, "cookies"));
    Binary authentications = childElementContentBinary(element, "authentications", null);
    Date timestamp = childElementContentAsDate(element, "timestamp");
    
    return new Session(document, documentURL, referrerURL, cookies, authentications, timestamp);
  }
  
  /**
   * Converts some content in the child element with the specified tagname
   * to a Binary, assuming that the content is base 64 content.
   * 
   * @param element
   *        The element to parse.
   * @param tagName
   *        The tag name.
   * @param defaultValue
   *        The Binary value to use if the content is null.
   * 
   * @return
   *        The Binary value.
   */
  private static Binary childElementContentBinary(Element element, String tagName, Binary defaultValue) {
    String content = DOMUtil.childElementContent(element, tagName, null);
    return content != null ? new Binary(content) : defaultValue;
  }
  
  /**
   * Converts an element containing a list of cookies into a list containing
   * the cookies.
   * 
   * @param cookiesElement
   *        The element to parse.
   *        
   * @return
   *        The list of cookies.
   */
  private static Cookies convertCookies(Element cookiesElement) {
    List cookies = new ArrayList();
    Iterator i = DOMUtil.childElements(cookiesElement, "cookie").iterator();
    while(i.hasNext()) {
      Element element = (Element) i.next();
      
      cookies.add(convertCookie(element));
    }
    
    return new Cookies(cookies);
  }
  
  /**
   * Converts an element containing a cookie into a cookie object.
   * 
   * @param element
   *        The element to parse.
   *        
   * @return
   *        The cookie.
   */
  private static Cookie convertCookie(Element element) {
    String name = DOMUtil.childElementContent(element, "name", "").trim();
    
    Element valueElement = DOMUtil.childElement(element, "value");
    String nil = valueElement.getAttribute("nil");
    boolean valueNull = nil != null && Boolean.valueOf(nil).booleanValue();
    String value = valueNull ? null : DOMUtil.childElementContent(element, "value", "").trim();
    
    String domain = DOMUtil.childElementContent(element, "domain", null);
    String path = DOMUtil.childElementContent(element, "path", null);
    boolean secure = DOMUtil.childElementContentAsBoolean(element, "secure", false);
    int maxAge = DOMUtil.childElementContentAsInt(element, "max-age", -1);
    String comment = DOMUtil.childElementContent(element, "comment", null);
    int version = DOMUtil.childElementContentAsInt(element, "version", 0);
    
    return PrivilegedCookieAccess.createCookie(name, value, domain, path, secure, maxAge,
        comment, version);
  }
  
  /**
   * Returns the first element in the node (or null if the node is empty).
   * 
   * @param element
   *        The element to search through.
   *        
   * @return
   *        The first sub-element (if any).
   */
  private static Element getFirstChildElement(Element element) {
    NodeList nodeList = element.getChildNodes();
    for(int i = 0; i < nodeList.getLength(); i ++) {
      Node n = nodeList.item(i);
      if(n instanceof Element) {
        return (Element) n;
      }
    }
    
    return null;
  }
  
  /**
   * Converts an element representing a robot message response into an 
   * RobotMessageResponse object.
   * 
   * @param element
   *        The element to parse.
   *        
   * @return
   *        The RobotMessageResponse message.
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
   * Converts an element representing a robot error response into a
   * RobotErrorResponse object.
   * 
   * @param element
   *        The element to parse.
   *        
   * @return
   *        The RobotErrorResponse error.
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
    
    return new RobotErrorResponse(date, robotURL, executionId, robotRunId,
        robotID, message, location, locationCode);
  }
  
  /**
   * Parses a date from XML time format.
   * 
   * @param element The element to parse.
   * @param tagName The tag name to get content for.
   * 
   * @return The date.
   */
  private static Date childElementContentAsDate(Element element, String tagName) {
    String dateString = DOMUtil.childElementContent(element, tagName);
    return LocaleAndTimeZoneIndependentDateUtil.fromString(dateString);
  }
  
  /**
   * Returns the content of an element, trimmed.
   * 
   * @param element The element.
   * @return The content.
   */
  private static String contentTrimmed(Element element) {
    String text = DOMUtil.content(element, null);
    return text != null ? text.trim() : null;
  }
  
  /**
   * Returns content in child element for the given tag name, trimmed.
   * 
   * @param element The element.
   * @param tagName The tag name of the child to get content for.
   * @return The content.
   */
  private static String childElementContentTrimmed(Element element, String tagName) {
    return contentTrimmed(DOMUtil.childElement(element, tagName));
  }
  
  /**
   * Creates a new XMLRQLReader.
   * 
   * @param in
   *        The InputStream to read from.
   */
  public XMLRQLReader(InputStream in) {
    if(in == null) {
      throw new NullPointerException();
    }
    
    _in = in instanceof BufferedInputStream ? in : new BufferedInputStream(in);
    
    if(_DEBUG.isOn()) {
      _DEBUG.log("Created new XMLRQLReader.");
    }
  }
  
  /* (non-Javadoc)
   * @see com.torvelia.robosuite.api.java.rql.io.RQLReader#read()
   */
  public RQLConstruct read() throws RQLProtocolException {
    try {
      if(!canRead()) {
        if(_DEBUG.isOn())
          _DEBUG.log("No more data in input stream. Returning null.");
        
        return null;
      }
      
      InputStream wrappedStream = new XMLAdapterInputStream(_in);
      
      if(_DEBUG.isOn()) {
        wrappedStream = new LoggingFilterInputStream(wrappedStream);
      }
      
      Document doc = readDOMDocument(wrappedStream);
      
      DocumentType docType = doc.getDoctype();
      String publicId = docType.getPublicId();
      _schemaOfLastConstruct = RQLSchemaProvider.findByPublicID(publicId);
      
      return parseDOMDocument(doc);
    }
    catch(IOException e) {
      if (SocketUtil.isSocketTimeoutException(e)) {
        throw new ConnectionLostException(e, true);
      }
      else if (SocketUtil.isConnectionLostException(e)) {
        throw new ConnectionLostException(e);
      }
      else {
        throw new RQLMessageFormatException(e);
      }
    }
    catch(XMLParserException e) {
      throw new RQLMessageFormatException(e);
    }
  }

  public RQLSchema getSchemaOfLastConstruct() {
    return _schemaOfLastConstruct;
  }
  
  /**
   * Checks whether the reader can read any more data.
   * 
   * @return
   *        true if there is more data to read, false if not.
   *        
   * @throws RQLProtocolException
   *        If an error occurs reading the data.
   */
  private boolean canRead() throws RQLProtocolException, IOException {
    _in.mark(1);
    int b = _in.read();
    _in.reset();
    
    return b != -1;
  }

  /**
   * Filter input stream used in debug mode.
   */
  private static class LoggingFilterInputStream extends FilterInputStream {
    /**
     * The buffer that will capture what is being read.
     */
    private final ByteArrayOutputStream _out = new ByteArrayOutputStream(1024);
    
    /**
     * Whether the stream has been logged.
     */
    private boolean _logged = false;
    
    public LoggingFilterInputStream(InputStream in) {
      super(in);
    }
    
    public int read() throws IOException {
      int b = super.read();
      if(b == -1) {
        logBytes();
      }
      
      else {
        _out.write(b);
      }
      
      return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
      int i = super.read(b, off, len);
      if(i > 0) {
        _out.write(b, off, i);
      }
      
      if(i == -1) {
        logBytes();
      }
      
      return i;
    }
    
    private void logBytes() {
      if(!_logged) {
        try {
          _DEBUG.log(_out.toString("UTF-8"));
        }
        catch(UnsupportedEncodingException e) {
          _DEBUG.log("Unable to convert received bytes (wrong encoding)", e);
        }
        
        _logged = true;
      }
    }
  }
}
