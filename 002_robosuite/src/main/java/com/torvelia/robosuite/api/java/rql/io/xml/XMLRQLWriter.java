/*
 * Turns RQL request and response objects into XML DOM documents and writes each one to an output
 * stream as a message ended by an EOT byte. write calls convert, which builds a document with an
 * rql root from the schema's identifiers and dispatches on the construct's runtime class to one
 * converter per message type. The converters append child elements through shared helpers that
 * check characters and choose between plain text and CDATA. serialize then prints the tree with
 * its own indenting printer, and write appends the terminator and flushes. The schema given at
 * construction is consulted throughout: it rejects constructs, attribute types, optional
 * properties and attributes it does not support, and it supplies the character encoding, XML
 * header and doctype.
 */
package com.torvelia.robosuite.api.java.rql.io.xml;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.Attribute;
import com.torvelia.robosuite.api.java.rql.construct.AttributeType;
import com.torvelia.robosuite.api.java.rql.construct.CommonRobotEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.Cookie;
import com.torvelia.robosuite.api.java.rql.construct.Cookies;
import com.torvelia.robosuite.api.java.rql.construct.CustomEnvironment;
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
 * Each instance holds one stream and one schema for its whole life, and every successful call to
 * write sends one complete message.
 */
public class XMLRQLWriter implements RQLWriter
{
    /**
     * Class-wide debug channel; when it is on, the constructor adds a logging wrapper, and write
     * and the serialization helper log failures.
     */
    private static final Debug _DEBUG = Debug.getDebug( XMLRQLWriter.class );


    /**
     * Destination stream, buffered by the constructor and, when debugging is on, wrapped again so
     * outgoing bytes can be logged; write flushes it after every message.
     */
    private final OutputStream _out;

    /**
     * Schema the messages must conform to; it decides which constructs and optional fields may be
     * written and supplies the encoding, XML header, doctype and DTD identifiers.
     */
    private final RQLSchema _schema;
    

    /**
     * Builds one message: it creates a fresh document whose root is an rql element and converts
     * the construct into it, so no state carries over between messages.
     */
    private Document convert( RQLConstruct rqlConstruct ) throws RQLMessageFormatException
    {
        Document document = newDocument();
        // The root created by newDocument is looked up by tag name; item(0) is that single rql
        // element.
        Element rqlElement = (Element) document.getElementsByTagName("rql").item(0);
        return convert( rqlConstruct, document, rqlElement );
    }


    /**
     * Validates the construct against the schema, then dispatches on its runtime class. The first
     * matching branch wins, so a construct that matches several types takes the earliest one. Each
     * converter appends its element under root and returns the same document. A class that matches
     * no branch raises RQLMessageFormatException naming the class.
     */
    private Document convert( RQLConstruct rqlConstruct, Document doc, Element root ) throws RQLMessageFormatException
    {
        // Checked before dispatch so an unsupported construct fails before any element is
        // appended.
        assertSupportedInSchema( rqlConstruct );
        
        if ( rqlConstruct instanceof MultiplexingConnectionRequest )
        {
            return convertMultiplexingConnectionRequest( (MultiplexingConnectionRequest) rqlConstruct, doc, root );
        }
        else if ( rqlConstruct instanceof MultiplexingConnectionResponse )
        {
            return convertMultiplexingConnectionResponse( (MultiplexingConnectionResponse) rqlConstruct, doc, root );
        }
        else if ( rqlConstruct instanceof MultiplexingVirtualConnectionClosed )
        {
            return convertMultiplexingVirtualConnectionClosed( (MultiplexingVirtualConnectionClosed) rqlConstruct, doc, root );
        }
        else if ( rqlConstruct instanceof MultiplexingRQLConstruct )
        {
            // Wrapped constructs recurse back into this method with the wrapper element as root,
            // so the inner construct is schema-checked and dispatched like a top-level one.
            return convertMultiplexingConstruct( (MultiplexingRQLConstruct) rqlConstruct, doc, root );
        }
        else if ( rqlConstruct instanceof ExecuteRequest )
        {
            return convertExecuteRequest( (ExecuteRequest) rqlConstruct, doc, root );
        }
        else if ( rqlConstruct instanceof StopRequest )
        {
            return convertStopRequest( (StopRequest) rqlConstruct, doc, root );
        }
        else if ( rqlConstruct instanceof RobotErrorResponse )
        {
            return convertRobotErrorResponse( (RobotErrorResponse) rqlConstruct, doc, root );
        }
        else if ( rqlConstruct instanceof RobotOutputObjectResponse )
        {
            return convertRobotOutputObjectResponse( (RobotOutputObjectResponse) rqlConstruct, doc, root );
        }
        else if ( rqlConstruct instanceof RobotMessageResponse )
        {
            return convertRobotMessageResponse( (RobotMessageResponse) rqlConstruct, doc, root );
        }
        else if ( rqlConstruct instanceof ServerErrorResponse )
        {
            return convertServerErrorResponse( (ServerErrorResponse) rqlConstruct, doc, root );
        }
        else if ( rqlConstruct instanceof ServerExecutionEventResponse )
        {
            return convertServerExecutionEventResponse( (ServerExecutionEventResponse) rqlConstruct, doc, root );
        }
        else if ( rqlConstruct instanceof InternalRequest )
        {
            return convertInternalRequest( (InternalRequest) rqlConstruct, doc, root );
        }
        else if ( rqlConstruct instanceof InternalResponse )
        {
            return convertInternalResponse( (InternalResponse) rqlConstruct, doc, root );
        }
        else if ( rqlConstruct instanceof PingRequest )
        {
            return convertPingRequest( (PingRequest) rqlConstruct, doc, root );
        }
        else if ( rqlConstruct instanceof PingResponse )
        {
            return convertPingResponse( (PingResponse) rqlConstruct, doc, root );
        }
        else if ( rqlConstruct instanceof ShutdownRequest )
        {
            return convertShutdownRequest( (ShutdownRequest) rqlConstruct, doc, root );
        }
        else if ( rqlConstruct instanceof StatusRequest )
        {
            return convertStatusRequest( (StatusRequest) rqlConstruct, doc, root );
        }
        else if ( rqlConstruct instanceof StatusResponse )
        {
            return convertStatusResponse( (StatusResponse) rqlConstruct, doc, root );
        }

        // Reached only when no branch matched; nothing reaches the stream, because write
        // serializes only after conversion has returned.
        throw new RQLMessageFormatException( "Unable to convert RQL construct " +
            "of class " + "'" + rqlConstruct.getClass().getName() + "'." );
    }



    /**
     * Wraps another construct in a multiplexing-wrapper element carrying its mux-id. Because the
     * parent must be the rql element, a wrapped construct that is itself a wrapper fails here: its
     * recursive call receives the wrapper, not rql, as parent.
     */
    private Document convertMultiplexingConstruct( MultiplexingRQLConstruct construct, Document document, Element rqlElement ) throws RQLMessageFormatException
    {
        if ( !rqlElement.getTagName().equals( "rql" ) )
        {
            throw new RQLMessageFormatException( "Multiplexing constructs are only allowed within <rql>" );
        }
        
        Element wrapper = document.createElement("multiplexing-wrapper");
        wrapper.setAttribute( "mux-id", construct.getMuxId() );
        
        rqlElement.appendChild( wrapper );
        
        return convert( construct.getConstruct(), document, wrapper );

    }

    /**
     * Writes a connection response with its success flag, an error message only when one is set,
     * and a time element, in that order.
     */
    private Document convertMultiplexingConnectionResponse( MultiplexingConnectionResponse response, Document document, Element rqlElement ) throws RQLMessageFormatException
    {
        Element responseElm = document.createElement("multiplexing-connection-response");
        rqlElement.appendChild( responseElm );

        Element succes = createValueElement(document, "succes", String.valueOf( response.isSuccess() ) );
        responseElm.appendChild( succes );

        if ( null != response.getErrorMessage() )
        {
            Element message = createValueElement(document, "message", response.getErrorMessage() );
            responseElm.appendChild( message );
        }

        Element time = createDateValueElement(document, "time", response.getDate() );
        responseElm.appendChild( time );

        
        return document;
    }

    /**
     * The connection request carries no data, so it becomes an empty element and prints as a
     * self-closing tag.
     */
    private Document convertMultiplexingConnectionRequest( MultiplexingConnectionRequest request, Document document, Element rqlElement ) throws RQLMessageFormatException
    {
        Element requestElm = document.createElement("multiplexing-connection-request");
        rqlElement.appendChild( requestElm );

        return document;
    }

    /**
     * Builds the closed notice with its time child before attaching it to the parent; the order of
     * attaching does not change the printed output.
     */
    private Document convertMultiplexingVirtualConnectionClosed( MultiplexingVirtualConnectionClosed vccClosed, Document document, Element rqlElement ) throws RQLMessageFormatException
    {
        Element responseElm = document.createElement("multiplexing-virtual-connection-closed");
        Element time = createDateValueElement(document, "time", vccClosed.getDate() );
        responseElm.appendChild( time );

        rqlElement.appendChild( responseElm );

        return document;
    }

  /**
   * Writes an execute element whose children come in a fixed order: robot-url, robot-library,
   * environments, then the optional client and project fields. The library and each environment
   * are checked against the schema before being written. An environment class with no branch here
   * raises RQLMessageFormatException, while an unrecognised library class leaves robot-library
   * empty.
   */
  private Document convertExecuteRequest( ExecuteRequest executeRequest, Document document, Element rqlElement ) throws RQLMessageFormatException
  {
    Element executeElement = document.createElement("execute");
    rqlElement.appendChild(executeElement);

    Element robotFileURLElement = createValueElement(document, "robot-url", executeRequest.getRobotURL());
    executeElement.appendChild(robotFileURLElement);

    Element robotLibraryElement = document.createElement("robot-library");
    executeElement.appendChild(robotLibraryElement);

    // The library gets its own schema check, so an unsupported library kind is rejected before its
    // element is built; a null library passes the check and matches none of the branches below.
    RobotLibrary robotLibrary = executeRequest.getRobotLibrary();
    assertSupportedInSchema( robotLibrary );

    // Stays null when the library matches none of the kinds below, and robot-library is then
    // written with no child.
    Element libraryChoiceElement = null;
    
    if (robotLibrary instanceof DefaultRobotLibrary)
    {
      libraryChoiceElement = document.createElement("default-robot-library");
    }
    else if (robotLibrary instanceof EmbeddedFileBasedRobotLibrary)
    {
      EmbeddedFileBasedRobotLibrary embeddedLibrary = (EmbeddedFileBasedRobotLibrary) robotLibrary;
      // The embedded library travels inline as its base64 text, which createValueElement places in
      // a CDATA section once it reaches 256 characters.
      libraryChoiceElement = createValueElement(document, "embedded-file-robot-library", embeddedLibrary.toBase64String());
    }
    else if (robotLibrary instanceof URLFileBasedRobotLibrary)
    {
      URLFileBasedRobotLibrary urlFileLibrary = (URLFileBasedRobotLibrary) robotLibrary;
      libraryChoiceElement = createValueElement(document, "url-file-robot-library", urlFileLibrary.getLibraryURL());
      // cache-timeout is written only when caching is on; otherwise the element carries just the
      // URL text.
      if ( urlFileLibrary.isCachingEnabled() )
      {
          libraryChoiceElement.setAttribute("cache-timeout", String.valueOf( urlFileLibrary.getCacheTimeout() ) );
      }
    }
    else if (robotLibrary instanceof URLFolderBasedRobotLibrary)
    {
      libraryChoiceElement = createValueElement(document, "url-folder-robot-library", ((URLFolderBasedRobotLibrary) robotLibrary).getLibraryURL());
    }
    else if (robotLibrary instanceof RepositoryRobotLibrary)
    {
      RepositoryRobotLibrary lib = (RepositoryRobotLibrary) robotLibrary;
      libraryChoiceElement = document.createElement("repository-robot-library");
      libraryChoiceElement.setAttribute("repository-url", lib.getRepositoryURL());
      libraryChoiceElement.setAttribute("project-name", lib.getProjectName());
      // Unlike the URL file library, the repository library always carries cache-timeout.
      libraryChoiceElement.setAttribute("cache-timeout", String.valueOf( lib.getCacheTimeout() ) );
      // Credentials are written as a pair keyed on the user name alone; when the user name is
      // null, neither username nor password appears.
      if ( lib.getUserName() != null )
      {
          libraryChoiceElement.setAttribute("username", lib.getUserName() );
          libraryChoiceElement.setAttribute("password", lib.getPassword() );
      }
    }
    
    if ( libraryChoiceElement != null )
    {
        robotLibraryElement.appendChild(libraryChoiceElement);
    }

    Element environmentsElement = document.createElement("environments");
    executeElement.appendChild(environmentsElement);

    // Environments are written in the request's iteration order, each as one child of
    // environments.
    Iterator i = executeRequest.getEnvironments().iterator();
    while (i.hasNext())
    {
      Environment environment = (Environment) i.next();
      assertSupportedInSchema( environment );

      if (environment instanceof CustomEnvironment)
      {
        CustomEnvironment genericEnv = (CustomEnvironment) environment;
        // The class attribute is the runtime class name of the environment object, so a subclass
        // records its own name.
        String className = genericEnv.getClass().getName();
        Properties properties = genericEnv.getProperties();

        Element genericEnvElement = document.createElement("custom-env");
        genericEnvElement.setAttribute("class", className);

        // Each property becomes a property element; Properties gives no defined iteration order,
        // so the order of these elements may differ between runs. Keys and values are cast to
        // String, and a non-String entry would end the conversion with ClassCastException.
        Iterator j = properties.entrySet().iterator();
        while (j.hasNext())
        {
          Map.Entry entry = (Map.Entry) j.next();
          String name = (String) entry.getKey();
          String value = (String) entry.getValue();

          appendPropertyElement(document, name, value, genericEnvElement);
        }

        environmentsElement.appendChild(genericEnvElement);
      }
      else if (environment instanceof CommonRobotEnvironment)
      {
        CommonRobotEnvironment commonEnv = (CommonRobotEnvironment) environment;
        Element commonEnvElement = document.createElement("common-env");

        // The always-written flags and limits come first; the tag bypass-model-done-filter carries
        // the value of getBypassObjectRefinder.
        commonEnvElement.appendChild(createValueElement(document, "bypass-model-done-filter", String.valueOf(commonEnv.getBypassObjectRefinder())));

        commonEnvElement.appendChild(createValueElement(document, "max-time-total", String.valueOf(commonEnv.getTotalTimeLimit())));
        commonEnvElement.appendChild(createValueElement(document, "max-time-object", String.valueOf(commonEnv.getObjectTimeLimit())));
        commonEnvElement.appendChild(createValueElement(document, "min-num-objects", String.valueOf(commonEnv.getMinObjectsLimit())));
        commonEnvElement.appendChild(createValueElement(document, "max-num-objects", String.valueOf(commonEnv.getMaxObjectsLimit())));

        // The optional flags below are written only when true, and the optional limits only when
        // not -1, so a reader treats a missing element as the default. For example, max-emails of
        // -1 produces no element, while 0 produces max-emails with text 0.
        if ( commonEnv.getStopRobotWhenMaxObject() )
        {
          commonEnvElement.appendChild(createValueElement(document, "stop-robot-when-max-object", String.valueOf(commonEnv.getStopRobotWhenMaxObject() )));
        }
        if ( commonEnv.getMaxEmails() != -1 )
        {
          commonEnvElement.appendChild(createValueElement(document, "max-emails", String.valueOf(commonEnv.getMaxEmails())));
        }
        if ( commonEnv.getMaxJavaScriptInstructions() != -1 )
        {
          commonEnvElement.appendChild(createValueElement(document, "max-javascript-instructions", String.valueOf(commonEnv.getMaxJavaScriptInstructions())));
        }
        if ( commonEnv.getMaxHttpRequests() != -1 )
        {
          commonEnvElement.appendChild(createValueElement(document, "max-http-requests", String.valueOf(commonEnv.getMaxHttpRequests())));
        }
        if ( commonEnv.getMaxLoadedBytes() != -1 )
        {
          commonEnvElement.appendChild(createValueElement(document, "max-loaded-bytes", String.valueOf(commonEnv.getMaxLoadedBytes())));
        }
        if ( commonEnv.getMaxExecutedSteps() != -1 )
        {
          commonEnvElement.appendChild(createValueElement(document, "max-executed-steps", String.valueOf(commonEnv.getMaxExecutedSteps())));
        }
        
        if (commonEnv.getStopOnAPIException())
        {
          commonEnvElement.appendChild(createValueElement(document, "stop-on-api-exception", String.valueOf(commonEnv.getStopOnAPIException())));
        }
        
        if (commonEnv.getStopIfConnectionLost())
        {
          // The element name stop-if-client-dies carries the value of getStopIfConnectionLost.
          commonEnvElement.appendChild(createValueElement(document, "stop-if-client-dies", String.valueOf(commonEnv.getStopIfConnectionLost())));
        }

        environmentsElement.appendChild(commonEnvElement);
      }
      else if ( environment instanceof MessageEnvironment )
      {
          MessageEnvironment messageEnv = (MessageEnvironment) environment;

          // Message environments are handed on; an unknown subclass fails inside
          // convertMessageEnvironment.
          convertMessageEnvironment( messageEnv, document, environmentsElement );
      }
      else if ( environment instanceof InputObjectEnvironment )
      {
          // Input objects are written as object children of input-object-env, and
          // convertInputObjects checks each attribute type against the schema.
          List objects = ( (InputObjectEnvironment) environment ).getInputObjects();

          Element queryEnvElement = document.createElement("input-object-env");
          convertInputObjects( objects, document, queryEnvElement );
          environmentsElement.appendChild(queryEnvElement);
      }
      else
      {
          // The schema check above has already passed, so this is reached when the schema accepts
          // an environment class that none of the branches here encodes.
          throw new RQLMessageFormatException( "Unsupported class " + environment.getClass().getSimpleName() );
      }
    }

    // Optional request fields are written only when non-null, after environments and in this fixed
    // order; each value still goes through the character check in createValueElement.
    appendOptionalElement( executeElement, "ip-address", executeRequest.getIPAddress() );
    appendOptionalElement( executeElement, "host-name", executeRequest.getHostName() );
    appendOptionalElement( executeElement, "username", executeRequest.getUsername() );
    appendOptionalElement( executeElement, "password", executeRequest.getPassword() );
    appendOptionalElement( executeElement, "project-name", executeRequest.getProjectName() );
    appendOptionalElement( executeElement, "execution-id", executeRequest.getExecutionId() );

    return document;
  }

  /**
   * Throws ConstructNotSupportedForSchemaException when the schema rejects the object; null is let
   * through, so an absent value raises no error here.
   */
  private void assertSupportedInSchema( Object object ) throws ConstructNotSupportedForSchemaException
  {
      if ( object != null && ! _schema.supports( object ) )
      {
          throw new ConstructNotSupportedForSchemaException( object, _schema );
      }
  }

    /**
     * Asks the schema about an optional child element by passing a marker object naming the parent
     * element and the property; convertPingResponse uses the answer to decide whether to write
     * each optional child.
     */
    private boolean isSupportedProperty( String element, String property )
    {
        return _schema.supports( new UnsupportedProperty( element, property ) );
    }

    /**
     * Same as isSupportedProperty, but for an XML attribute on the named element, using an
     * UnsupportedAttribute marker.
     */
    private boolean isSupportedAttribute( String element, String attributeName )
    {
        return _schema.supports( new UnsupportedAttribute( element, attributeName ) );
    }

    /**
     * Appends a property element with a name attribute and the value as plain text. Unlike
     * createValueElement, it does no character check and never switches to CDATA; escaping is left
     * to writeText when the tree is printed.
     */
    private static void appendPropertyElement(
     Document document, 
     String name, 
     String value, 
     Element parent )
    {
        Element propertyElement = document.createElement("property");
        propertyElement.setAttribute("name", name);
        propertyElement.appendChild(document.createTextNode(value));
        
        parent.appendChild(propertyElement);
    }

    
    /**
     * Writes a map as property elements under override-properties, casting each key and value to
     * String.
     */
    private static void convertOverrideProperties(
     Map overrideProperties, 
     Document document, 
     Element parent )
    {
        // An empty map produces no override-properties element at all rather than an empty one.
        if ( overrideProperties.isEmpty() ) { return; }
        
        Element overridePropertiesElement = document.createElement("override-properties");
        parent.appendChild(overridePropertiesElement);
        
        Iterator i = overrideProperties.entrySet().iterator();
        while (i.hasNext())
        {
          Map.Entry entry = (Map.Entry) i.next();
          String key = (String) entry.getKey();
          String value = (String) entry.getValue();
          appendPropertyElement(document, key, value, overridePropertiesElement);
        }
    }


    /**
     * Writes each RQLObject as an object element named by getName, with one attribute child per
     * item. The first attribute whose type the schema rejects stops the conversion with
     * ConstructNotSupportedForSchemaException.
     */
    private void convertInputObjects(
     List objects, 
     Document document, 
     Element parent ) throws RQLMessageFormatException
    {
        Iterator qpsI = objects.iterator();
        while (qpsI.hasNext())
        {
            RQLObject object = (RQLObject) qpsI.next();
            
            Element queryParameterElement = document.createElement("object");
            queryParameterElement.setAttribute("name", object.getName());
            
            Iterator attrI = object.getAttributes().entrySet().iterator();
            while ( attrI.hasNext() )
            {
                // Each item is cast to Attribute; its type is checked before
                // createAttributeElement picks the session, cookies or simple encoding from that
                // type.
                Attribute attr = (Attribute) attrI.next();
        
                assertSupportedInSchema( attr.getType() );
                
                queryParameterElement.appendChild( createAttributeElement( document, attr, "attribute" ) );
            }
        
            parent.appendChild(queryParameterElement);
        }
    }

    /**
     * Only EmailMessageEnvironment is encoded, as email-message-env with email-address and
     * mail-server children; any other subclass raises RQLMessageFormatException, and nothing is
     * appended.
     */
    private static void convertMessageEnvironment(
     MessageEnvironment messageEnv,
     Document document,
     Element environmentsElement ) throws RQLMessageFormatException
    {
        if ( messageEnv instanceof EmailMessageEnvironment )
        {
            EmailMessageEnvironment emailMessageEnv = (EmailMessageEnvironment) messageEnv;
            
            Element emailMessageEnvElement = document.createElement("email-message-env");

            emailMessageEnvElement.appendChild(
             createValueElement( 
              document,
              "email-address", 
              emailMessageEnv.getEmailAddress() ) );
            
            emailMessageEnvElement.appendChild(
             createValueElement(
              document,
              "mail-server", 
              emailMessageEnv.getMailServer() ) );
            
            environmentsElement.appendChild( emailMessageEnvElement );
        }
        else
        {
            throw new RQLMessageFormatException( "Unknown message environment class '" +
             messageEnv.getClass().getName() + "'." );
        }        
    }
    
    

  /**
   * execution-id is always written, so a null id gives an empty element; the client fields that
   * follow are omitted when null.
   */
  private Document convertStopRequest( StopRequest stopRequest, Document document, Element rqlElement ) throws RQLMessageFormatException
  {
    Element stopElement = document.createElement("stop");
    rqlElement.appendChild(stopElement);

    stopElement.appendChild(createValueElement(document, "execution-id", stopRequest.getExecutionId()));
    appendOptionalElement( stopElement, "ip-address", stopRequest.getIPAddress() );
    appendOptionalElement( stopElement, "host-name", stopRequest.getHostName() );
    appendOptionalElement( stopElement, "username", stopRequest.getUsername() );
    appendOptionalElement( stopElement, "password", stopRequest.getPassword() );

    return document;
  }

  /**
   * Creates an element holding value as text. Before attaching anything it scans the whole value
   * and throws IllegalCharacterInXMLException on the first character XML 1.0 cannot carry. A null
   * value gives an element with no children, which writeNode prints as a self-closing tag.
   */
  private static Element createValueElement(Document document, String tagName, String value) throws IllegalCharacterInXMLException
  {
    Element element = document.createElement(tagName);
    if ( value != null )
    {
        int length = value.length();
        for ( int i = 0; i < length; i++ )
        {
            char c = value.charAt( i );
            // A high surrogate followed by a low surrogate is one valid character, so the pair is
            // accepted and skipped as a whole.
            if ( Character.isHighSurrogate( c ) && i + 1 < length
                 && Character.isLowSurrogate( value.charAt( i + 1 ) ) )
            {
                i++;
                continue;
            }
            // Rejects characters XML 1.0 cannot carry: control characters below 0x20 other than
            // tab, newline and carriage return; unpaired surrogates from 0xD800 to 0xDFFF; and
            // 0xFFFE and 0xFFFF. The whole value is checked before any text is attached. Because
            // 0x04 is a control character, the message terminator can never reach the stream
            // through text built here.
            if (    c < 0x20 && c != '\t' && c != '\n' && c != '\r'
                 || c >= (char) 0xD800 && c < (char) 0xE000 
                 || c == 0xFFFE 
                 || c == 0xFFFF )
            {
                throw new IllegalCharacterInXMLException( c );
            }
        }
        //Big strings are written as a CDATA section.
        Text valueText = value.length() < 256 ?
          document.createTextNode(value) : document.createCDATASection(value);
        // A value of 255 characters becomes a text node and one of 256 a CDATA section; both print
        // the same characters, but writeCDATASection copies markup characters without escaping
        // them.
        element.appendChild(valueText);
    }
    return element;
  }

  /**
   * Builds an empty DOM document with an rql root from the schema's public and system identifiers;
   * parser setup failures are rethrown as RQLMessageFormatException, so write reports them like
   * any format error.
   */
  private Document newDocument() throws RQLMessageFormatException
  {
      try
      {
          return DOMUtil.newDocument( _schema.getPublicID(), _schema.getSystemID(), "rql" );
      }
      catch (XMLParserException e)
      {
          throw new RQLMessageFormatException( e );
      }
  }

  /**
   * Formats the date through LocaleAndTimeZoneIndependentDateUtil.toString and attaches the result
   * without the character check of createValueElement.
   */
  private static Element createDateValueElement( Document document, String tagName, Date value )
  {
    Element element = document.createElement( tagName );
    Text valueText = document.createTextNode(
      LocaleAndTimeZoneIndependentDateUtil.toString( value ) );
    element.appendChild(valueText);
    return element;
  }


  /**
   * The numeric and boolean helpers skip the character check, since Integer.toString,
   * Long.toString and the Boolean constants produce only digits, a minus sign or letters.
   */
  private static Element createIntValueElement(Document document, String tagName, int value)
  {
    Element element = document.createElement( tagName );
    Text valueText = document.createTextNode(
      Integer.toString( value ) );
    element.appendChild(valueText);
    return element;
  }


  private static Element createLongValueElement(Document document, String tagName, long value)
  {
    Element element = document.createElement( tagName );
    Text valueText = document.createTextNode(
      Long.toString( value ) );
    element.appendChild(valueText);
    return element;
  }


  /**
   * Writes true or false as text; the cookie secure flag is written through this helper.
   */
  private static Element createBooleanValueElement(Document document, String tagName, boolean value)
  {
      Element element = document.createElement( tagName );
      Text valueText = document.createTextNode(
        value ? Boolean.TRUE.toString() : Boolean.FALSE.toString() );
      element.appendChild(valueText);
      return element;
  }


  /**
   * Robot error responses write identifiers, time, message, location and location code in this
   * order; null strings become empty elements rather than being omitted.
   */
  private Document convertRobotErrorResponse(RobotErrorResponse robotErrorResponse, Document document, Element rqlElement) throws RQLMessageFormatException
  {
    Element robotErrorElement = document.createElement("robot-error");
    rqlElement.appendChild(robotErrorElement);

    robotErrorElement.appendChild(createValueElement(document, "robot-url", robotErrorResponse.getRobotURL()));
    robotErrorElement.appendChild(createIntValueElement(document, "robot-id", robotErrorResponse.getRobotId()));
    robotErrorElement.appendChild(createIntValueElement(document, "robot-run-id", robotErrorResponse.getRobotRunId()));

    robotErrorElement.appendChild(createValueElement(document, "execution-id", robotErrorResponse.getExecutionId()));
    robotErrorElement.appendChild(createDateValueElement(document, "time", robotErrorResponse.getDate()));
    robotErrorElement.appendChild(createValueElement(document, "message", robotErrorResponse.getErrorMessage()));
    robotErrorElement.appendChild(createValueElement(document, "location", robotErrorResponse.getErrorLocation()));
    robotErrorElement.appendChild(createValueElement(document, "location-code", robotErrorResponse.getErrorLocationCode()));

    return document;
  }



  /**
   * Writes the output object's name and each of its attributes under object, checking each
   * attribute type against the schema first; the object element is attached only after all its
   * attributes are built.
   */
  private Document convertRobotOutputObjectResponse(RobotOutputObjectResponse robotOutputObjectResponse, Document document, Element rqlElement) throws RQLMessageFormatException
  {
    Element robotObjectElement = document.createElement("robot-object");
    rqlElement.appendChild(robotObjectElement);

    robotObjectElement.appendChild(createValueElement(document, "robot-url", robotOutputObjectResponse.getRobotURL()));
    robotObjectElement.appendChild(createIntValueElement(document, "robot-id", robotOutputObjectResponse.getRobotId()));
    robotObjectElement.appendChild(createIntValueElement(document, "robot-run-id", robotOutputObjectResponse.getRobotRunId()));
    
    robotObjectElement.appendChild(createValueElement(document, "execution-id", robotOutputObjectResponse.getExecutionId()));

    robotObjectElement.appendChild(createDateValueElement(document, "time", robotOutputObjectResponse.getDate()));

    Element objectElement = document.createElement("object");
    objectElement.setAttribute("name", robotOutputObjectResponse.getOutputObject().getName());
    Iterator i = robotOutputObjectResponse.getOutputObject().getAttributes().entrySet().iterator();
    while (i.hasNext())
    {
        Attribute attr = (Attribute) i.next();
        assertSupportedInSchema( attr.getType() );
        objectElement.appendChild( createAttributeElement(document, attr, "attribute") );
    }
    robotObjectElement.appendChild(objectElement);

    return document;
  }


    /**
     * Public so other code can reuse the encoding. The element named tagName, attribute or item
     * for the callers here, gets a name attribute and exactly one child chosen by the attribute's
     * type: a session element, a cookies element, or a simple value element named after the type.
     */
    public static Element createAttributeElement( Document document, 
     Attribute attribute, 
     String tagName ) throws RQLMessageFormatException
  {
    Element element = document.createElement( tagName );

    element.setAttribute("name", attribute.getName());

    if ( AttributeType.SESSION.equals( attribute.getType() ) )
    {
        element.appendChild( createSessionAttributeElement( document, attribute ) );
    }
    else if ( AttributeType.COOKIES.equals( attribute.getType() ) )
    {
        element.appendChild( createCookiesAttributeElement( document, attribute ) );
    }
    else
    {
        element.appendChild( createSimpleAttributeElement( document, attribute ) );
    }

    return element;
  }


    /**
     * A null Cookies value is marked nil="true" with no children; otherwise each cookie becomes a
     * cookie child in iteration order.
     */
    private static Element createCookiesAttributeElement( Document document, Attribute attribute ) throws IllegalCharacterInXMLException
    {
        Cookies cookies = (Cookies) attribute.getValue();

        Element cookiesElement = document.createElement( AttributeType.COOKIES.getTypeName() );
        if (cookies == null)
        {
            cookiesElement.setAttribute("nil", "true");
        }
        else
        {
            Iterator i = cookies.iterator();
            while ( i.hasNext() )
            {
                Cookie cookie = (Cookie) i.next();
                cookiesElement.appendChild( createCookieElement( document, cookie ) );
            }
        }
        return cookiesElement;
    }


    /**
     * A null session is marked nil. Otherwise document, document-url and referrer-url appear only
     * when set, cookies and timestamp always, and authentications only when set, in that order.
     */
    private static Element createSessionAttributeElement( Document document, Attribute attribute ) throws IllegalCharacterInXMLException
    {
        Session session = (Session) attribute.getValue();

        Element sessionElement = document.createElement( AttributeType.SESSION.getTypeName() );
        if (session == null)
        {
            sessionElement.setAttribute("nil", "true");
        }
        else
        {
            if ( session.getData() != null )
            {
                sessionElement.appendChild( createValueElement( document, "document", session.getData().toBase64String() ) );
            }
            if ( session.getDocumentURL() != null )
            {
                sessionElement.appendChild( createValueElement( document, "document-url", session.getDocumentURL() ) );
            }
            if ( session.getReferrerURL() != null )
            {
                sessionElement.appendChild( createValueElement( document, "referrer-url", session.getReferrerURL() ) );
            }

            // The cookies child is always present; an empty list gives an empty cookies element,
            // and the list must not be null because it is iterated directly.
            sessionElement.appendChild( createCookiesElement( document, session.getCookies() ) );

            sessionElement.appendChild( createDateValueElement( 
             document, "timestamp", session.getTimestamp() ) );
            if ( session.getAuthentications() != null )
            {
                sessionElement.appendChild( createValueElement(
                 document, "authentications", 
                 session.getAuthentications().toBase64String() ) );
            }

        }
        return sessionElement;
    }


    /**
     * Unlike createCookiesAttributeElement, this takes a plain List and has no nil marker.
     */
    private static Element createCookiesElement( Document document, List cookies ) throws IllegalCharacterInXMLException
    {
        Element cookiesElement = document.createElement( "cookies" );
        
        Iterator i = cookies.iterator();
        while ( i.hasNext() )
        {
            Cookie cookie = (Cookie) i.next();
            cookiesElement.appendChild( createCookieElement( document, cookie ) );
        }

        return cookiesElement;
    }


    /**
     * Writes one cookie. name and value are always present; the rest appear only when they differ
     * from their defaults: domain, path and comment when non-null, secure when true, max-age when
     * not -1 and version when not 0. A cookie with max-age 3600 and version 0 gets a max-age child
     * with text 3600 and no version child.
     */
    private static Element createCookieElement( Document document, Cookie cookie ) throws IllegalCharacterInXMLException
    {
        Element cookieElement = document.createElement( "cookie" );

        cookieElement.appendChild( createValueElement( document, "name", cookie.getName() ) );

        Element valueElement = createValueElement( document, "value", cookie.getValue() );
        // The nil flag comes from PrivilegedCookieAccess.getValue, not from the getValue call that
        // supplied the element's text.
        if ( PrivilegedCookieAccess.getValue( cookie ) == null )
        {
            valueElement.setAttribute("nil", "true");
        }
        cookieElement.appendChild( valueElement );

        if ( cookie.getDomain() != null )
        {
            cookieElement.appendChild( createValueElement( document, "domain", cookie.getDomain() ) );
        }
        if ( cookie.getPath() != null )
        {
            cookieElement.appendChild( createValueElement( document, "path", cookie.getPath() ) );
        }
        
        if ( cookie.isSecure() )
        {
            cookieElement.appendChild( createBooleanValueElement( document, "secure", cookie.isSecure() ) );
        }

        if ( cookie.getMaxAge() != -1 )
        {
            cookieElement.appendChild( createIntValueElement( document, "max-age", cookie.getMaxAge() ) );
        }

        if ( cookie.getComment() != null )
        {
            cookieElement.appendChild( createValueElement( document, "comment", cookie.getComment() ) );
        }
        
        if ( cookie.getVersion() != 0 )
        {
            cookieElement.appendChild( createIntValueElement( document, "version", cookie.getVersion() ) );
        }
        
        return cookieElement;
    }


    /**
     * The element is named after the type and holds the type's own string form of the value; a
     * null value also gets nil="true", which lets a reader tell null apart from a value whose
     * string form is empty.
     */
    private static Element createSimpleAttributeElement( Document document, Attribute attribute ) throws IllegalCharacterInXMLException
    {
        Element valueElement = createValueElement( document, attribute.getType().getTypeName(),
          attribute.getType().toString( attribute.getValue() ) );
        if ( attribute.getValue() == null )
        {
          valueElement.setAttribute("nil", "true");
        }
        return valueElement;
    }


    /**
     * Robot message responses share the identifier, execution-id and time prefix of robot error
     * and robot object responses, followed by the message text.
     */
    private Document convertRobotMessageResponse(RobotMessageResponse robotMessageResponse, Document document, Element rqlElement) throws RQLMessageFormatException
    {
      Element robotMessageElement = document.createElement("robot-message");
      rqlElement.appendChild(robotMessageElement);

      robotMessageElement.appendChild(createValueElement(document, "robot-url", robotMessageResponse.getRobotURL()));
      robotMessageElement.appendChild(createIntValueElement(document, "robot-id", robotMessageResponse.getRobotId()));
      robotMessageElement.appendChild(createIntValueElement(document, "robot-run-id", robotMessageResponse.getRobotRunId()));

      robotMessageElement.appendChild(createValueElement(document, "execution-id", robotMessageResponse.getExecutionId()));
      robotMessageElement.appendChild(createDateValueElement(document, "time", robotMessageResponse.getDate()));
      robotMessageElement.appendChild(createValueElement(document, "message", robotMessageResponse.getMessage()));

      return document;
    }


    /**
     * Server errors carry only the message, then the time.
     */
    private Document convertServerErrorResponse(ServerErrorResponse serverErrorResponse, Document document, Element rqlElement) throws RQLMessageFormatException
    {
      Element serverErrorElement = document.createElement("server-error");
      rqlElement.appendChild(serverErrorElement);

      Element messageElement = createValueElement(document, "message", serverErrorResponse.getErrorMessage());
      serverErrorElement.appendChild(messageElement);

      Element timeElement = createDateValueElement(document, "time", serverErrorResponse.getDate());
      serverErrorElement.appendChild(timeElement);

      return document;
    }



    /**
     * The event type is written as an attribute holding the event's description; execution-id and
     * time follow as children.
     */
    private Document convertServerExecutionEventResponse(ServerExecutionEventResponse serverExecutionEventResponse, Document document, Element rqlElement) throws RQLMessageFormatException
    {
      Element serverEventElement = document.createElement("server-event");
      serverEventElement.setAttribute("event-type", serverExecutionEventResponse.getExecutionEvent().getDescription());
      rqlElement.appendChild(serverEventElement);

      Element executionIdElement = createValueElement(document, "execution-id", serverExecutionEventResponse.getExecutionId());
      serverEventElement.appendChild(executionIdElement);

      Element timeElement = createDateValueElement(document, "time", serverExecutionEventResponse.getDate());
      serverEventElement.appendChild(timeElement);

      return document;
    }


    /**
     * The request object is serialized into internal-object; the optional client address and host
     * name follow only when non-null.
     */
    private Document convertInternalRequest(InternalRequest internalRequest, Document document, Element rqlElement) throws RQLMessageFormatException
    {
      Element internalRequestElement = document.createElement("internal-request");
      rqlElement.appendChild(internalRequestElement);

      Element internalObjectElement =
        createBase64EncodedSerializedObjectElement(document, "internal-object", internalRequest.getRequestObject());
      internalRequestElement.appendChild(internalObjectElement);

      appendOptionalElement( internalRequestElement, "ip-address", internalRequest.getIPAddress() );
      appendOptionalElement( internalRequestElement, "host-name", internalRequest.getHostName() );

      return document;
    }


    /**
     * Writes the time first, then the response object serialized into internal-object.
     */
    private Document convertInternalResponse(InternalResponse internalResponse, Document document, Element rqlElement) throws RQLMessageFormatException
    {
      Element internalResponseElement = document.createElement("internal-response");
      rqlElement.appendChild(internalResponseElement);

      Element timeElement = createDateValueElement(document, "time", internalResponse.getDate());
      internalResponseElement.appendChild(timeElement);

      Element internalObjectElement =
        createBase64EncodedSerializedObjectElement(document, "internal-object", internalResponse.getResponseObject());
      internalResponseElement.appendChild(internalObjectElement);

      return document;
    }



    /**
     * A ping request carries only the optional client address and host name, so with both null it
     * prints as a self-closing ping element.
     */
    private Document convertPingRequest(PingRequest pingRequest, Document document, Element rqlElement) throws RQLMessageFormatException
    {
      Element pingElement = document.createElement("ping");
      rqlElement.appendChild(pingElement);

      appendOptionalElement( pingElement, "ip-address", pingRequest.getIPAddress() );
      appendOptionalElement( pingElement, "host-name", pingRequest.getHostName() );

      return document;
    }

    
    /**
     * A status request carries only optional client and credential fields, each omitted when null.
     */
    private Document convertStatusRequest(StatusRequest statusRequest, Document document, Element rqlElement) throws RQLMessageFormatException
    {
      Element statusElm = document.createElement("status-request");
      rqlElement.appendChild(statusElm);

      appendOptionalElement( statusElm, "ip-address", statusRequest.getIPAddress() );
      appendOptionalElement( statusElm, "host-name", statusRequest.getHostName() );
      appendOptionalElement( statusElm, "username", statusRequest.getUsername() );
      appendOptionalElement( statusElm, "password", statusRequest.getPassword() );

      return document;
    }


    /**
     * Writes the time and then one robot-status per status; each key of a status becomes an item
     * element built by createAttributeElement from an Attribute wrapping that key's value. A
     * response with no statuses still writes an empty robot-statuses element.
     */
    private Document convertStatusResponse(StatusResponse response, Document document, Element rqlElement) throws RQLMessageFormatException
    {
        Element responseElm = document.createElement("status-response");
        rqlElement.appendChild( responseElm );

        Element timeElement = createDateValueElement(document, "time", response.getDate());
        responseElm.appendChild( timeElement );

        Element statuses = document.createElement("robot-statuses");
        responseElm.appendChild( statuses );
        
        Iterator i = response.getRobotStatuses().iterator();
        while ( i.hasNext() )
        {
            RobotStatus robotStatus = (RobotStatus) i.next();
            Element element = document.createElement("robot-status");
            statuses.appendChild( element );
            
            Iterator j = robotStatus.getKeys().iterator();
            while ( j.hasNext() )
            {
                String key = (String) j.next();
                Attribute attr = new Attribute( key, (Object) robotStatus.get( key ) );
                Element attributeElement = createAttributeElement( document, attr, "item" );
                element.appendChild( attributeElement );
            }

        }
        
        return document;
    }


    /**
     * Client fields come first, then shutdown-method as the method's numeric value and
     * shutdown-timeout as the timeout's string form; both of these are always written.
     */
    private Document convertShutdownRequest(ShutdownRequest shutdownRequest, Document document, Element rqlElement) throws RQLMessageFormatException
    {
      Element shutdownElement = document.createElement("shutdown");
      rqlElement.appendChild(shutdownElement);

      appendOptionalElement( shutdownElement, "ip-address", shutdownRequest.getIPAddress() );
      appendOptionalElement( shutdownElement, "host-name", shutdownRequest.getHostName() );
      appendOptionalElement( shutdownElement, "username", shutdownRequest.getUsername() );
      appendOptionalElement( shutdownElement, "password", shutdownRequest.getPassword() );

      {
        Element timeElement = createValueElement(
          document, "shutdown-method", String.valueOf( shutdownRequest.getShutdownMethod().getValue() ) );
        shutdownElement.appendChild(timeElement);
      }

      {
        Element timeElement = createValueElement(
          document, "shutdown-timeout", String.valueOf( shutdownRequest.getTimeout() ) );
        shutdownElement.appendChild(timeElement);
      }

      return document;
    }

    /**
     * Each optional part of the ping response is checked with the schema, so the same response
     * yields fewer children under a schema that lacks them. The order is fixed: version, address
     * and time always, then each supported optional element in the sequence below.
     */
    private Document convertPingResponse(PingResponse pingResponse, Document document, Element rqlElement) throws RQLMessageFormatException
    {
      Element pingElement = document.createElement("ping-response");
      // status is an XML attribute, so it is checked with isSupportedAttribute rather than
      // isSupportedProperty.
      if ( isSupportedAttribute( "ping-response", "status" ) )
      {
          pingElement.setAttribute(
              "status", String.valueOf(pingResponse.getStatus()));
      }
      rqlElement.appendChild(pingElement);

      pingElement.appendChild(createValueElement(document, "robosuite-version", pingResponse.getRobosuiteVersion()));

      pingElement.appendChild(createValueElement(document, "ip-address", pingResponse.getIPAddress()));

      pingElement.appendChild(createDateValueElement(document, "time", pingResponse.getDate()));

      if ( isSupportedProperty( "ping-response", "max-concurrent-robots" ) )
      {
          pingElement.appendChild(createValueElement(
                  document, "max-concurrent-robots", String.valueOf(pingResponse.getMaxConcurrentRobots())));
      }
      if ( isSupportedProperty( "ping-response", "max-queue-size" ) )
      {
          pingElement.appendChild(createValueElement(
                  document, "max-queue-size", String.valueOf(pingResponse.getMaxQueueSize())));
      }
      if ( isSupportedProperty( "ping-response", "instance-id" ) )
      {
          pingElement.appendChild(createValueElement(
                  document, "instance-id", pingResponse.getServerInstanceId() ));
      }
      if ( isSupportedProperty( "ping-response", "execution-ids" ) )
      {
          // Running and queued ids both use execution-id children and differ only in the wrapper
          // element; an empty list gives an empty wrapper.
          Element ids = document.createElement( "execution-ids" );
        for ( Iterator itr = pingResponse.getRunningExecutionIds().iterator(); itr.hasNext(); )
        {
              String str = (String) itr.next();
              ids.appendChild( createValueElement( document, "execution-id", str ) );
          }
          pingElement.appendChild( ids );
      }
      if ( isSupportedProperty( "ping-response", "queued-ids" ) )
      {
          Element ids = document.createElement( "queued-ids" );
        for ( Iterator itr = pingResponse.getQueuedExecutionIds().iterator(); itr.hasNext(); )
        {
              String str = (String) itr.next();
              ids.appendChild( createValueElement( document, "execution-id", str ) );
          }
          pingElement.appendChild( ids );
      }
      if ( isSupportedProperty( "ping-response", "license-type" ) )
      {
          pingElement.appendChild(createValueElement(
              document, "license-type", pingResponse.getLicenseType() ) );
      }
      if ( isSupportedProperty( "ping-response", "uptime" ) )
      {
          pingElement.appendChild( createValueElement(
              document, "uptime", String.valueOf( pingResponse.getUptime() ) ) );
      }
      if ( isSupportedProperty( "ping-response", "commandLine" ) )
      {
          pingElement.appendChild(createValueElement(
              document, "commandLine", pingResponse.getCommandLine() ));
      }
      if ( isSupportedProperty( "ping-response", "max-jvm-mem" ) )
      {
          pingElement.appendChild(
              createValueElement(  
                  document, "max-jvm-mem",
                  String.valueOf(pingResponse.getMaxJVMMemory() ) ) );
      }
      if ( isSupportedProperty( "ping-response", "cpu-count" ) )
      {
          pingElement.appendChild(
              createValueElement( 
                  document, "cpu-count",
                  String.valueOf( pingResponse.getCpuCount() ) ) );
      }
     
      return document;
    }


    /**
     * Appends a value element only for a non-null value, taking the document from the parent so
     * callers need not pass it.
     */
    private static void appendOptionalElement(Element parrent, String tagName, String value)
     throws IllegalCharacterInXMLException
    {
        if ( value != null )
        {
          parrent.appendChild(
           createValueElement(
            parrent.getOwnerDocument(), tagName, value));
        }
    }


    /**
     * Serializes value through SerializationUtil.serializeToBase64 and stores the text, switching
     * to CDATA at 256 characters like createValueElement but without its character check.
     * ObjectStreamException is logged when debugging is on and rethrown wrapped in
     * RQLMessageFormatException.
     */
    private static Element createBase64EncodedSerializedObjectElement(Document document, String tagName, Object value) throws RQLMessageFormatException
    {
      try
      {
        String base64 = SerializationUtil.serializeToBase64( value );
        Element element = document.createElement(tagName);
        //Big strings are written as a CDATA section.
        Text valueText = base64.length() < 256 ?
          document.createTextNode(base64) : document.createCDATASection(base64);
        element.appendChild(valueText);
        return element;
      }
      catch (ObjectStreamException e)
      {
        if ( _DEBUG.isOn() )
        {
          _DEBUG.log( "Failed to serialize object: " + value, e );
        }
        throw new RQLMessageFormatException( e );
      }
    }


    /**
     * Prints a DOM subtree with two spaces of indentation per level. Elements start on a new line,
     * attributes are printed inline, and text and CDATA children are printed with no newline, so
     * an element whose first child is text closes on the same line, as in
     * <robot-url>x</robot-url>, while one with element children closes on its own indented line.
     * Any other node type, such as a comment, raises RQLMessageFormatException.
     */
    private static void writeNode(Writer writer, int indent, Node node) throws RQLMessageFormatException, IOException
    {
      // A doctype node is never printed; serialize writes the schema's doctype text itself.
      if (node.getNodeType() == Node.DOCUMENT_TYPE_NODE)
      {
        return;
      }

      // A document node is printed through its rql element; serialize passes the document element
      // directly, so this branch serves callers that hand over the whole document.
      if (node.getNodeType() == Node.DOCUMENT_NODE)
      {
        Element rqlElement = (Element) ((Document) node).getElementsByTagName("rql").item(0);
        writeNode(writer, indent, rqlElement);
      }
      else if (node.getNodeType() == Node.TEXT_NODE)
      {
        writeText(writer, node.getNodeValue());
      }
      else if (node.getNodeType() == Node.CDATA_SECTION_NODE)
      {
        writeCDATASection(writer, node.getNodeValue() );
      }
      else if (node.getNodeType() == Node.ATTRIBUTE_NODE)
      {
        // Attributes print as name="value"; the value goes through writeText, so a quote inside it
        // becomes &quot; and cannot end the attribute early.
        writer.write(node.getNodeName());
        writer.write("=\"");
        writeText(writer, node.getNodeValue());
        writer.write('"');
      }
      else if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        writer.write('\n');
        writeIndent(writer, indent);
        writer.write('<');
        writer.write(node.getNodeName());

        NamedNodeMap attributes = node.getAttributes();
        // Attributes appear in NamedNodeMap order, which the DOM implementation decides, not
        // necessarily the order in which they were set.
        for (int i = 0; i != attributes.getLength(); i++)
        {
          writer.write(' ');
          writeNode(writer, indent, attributes.item(i));
        }

        NodeList children = node.getChildNodes();
        int numberOfChildren = children.getLength();
        // An element with no children, such as the one createValueElement returns for a null
        // value, is closed as <name/>.
        if (numberOfChildren == 0)
        {
          writer.write("/>");
        }
        else
        {
          writer.write('>');

          for (int i = 0; i != numberOfChildren; i++)
          {
            writeNode(writer, indent + 2, children.item(i));
          }

          // CDATASection extends Text in the DOM, so elements holding CDATA also close on the same
          // line. Only the first child is tested; the elements built here hold either one text
          // node or only element children.
          if (!(node.getFirstChild() instanceof Text))
          {
            writer.write('\n');
            writeIndent(writer, indent);
          }
          writer.write("</");
          writer.write(node.getNodeName());
          writer.write('>');
        }
      }
      else
      {
        throw new RQLMessageFormatException("Unknown node type: " + node.getNodeType());
      }
    }


    private static void writeIndent(Writer writer, int indent) throws IOException
    {
      for (int i = 0; i < indent; i++)
      {
        writer.write(' ');
      }
    }


    /**
     * Escapes the five XML special characters and copies every other char as is; it serves both
     * text content and attribute values, which is why both quote characters are escaped. Control
     * characters are not filtered here; createValueElement rejects them earlier for the text it
     * builds.
     */
    private static void writeText(Writer writer, String text) throws IOException
    {
      for (int i = 0; i != text.length(); i++)
      {
        char ch = text.charAt(i);
        switch (ch)
        {
        case '<':
          writer.write("&lt;");
          break;
        case '>':
          writer.write("&gt;");
          break;
        case '\'':
          writer.write("&apos;");
          break;
        case '\"':
          writer.write("&quot;");
          break;
        case '&':
          writer.write("&amp;");
          break;
        default:
          writer.write(ch);
          break;
        }
      }
    }


    /**
     * Writes text inside one CDATA section, splitting it wherever ]]> occurs so the section is
     * never closed early. endFinder counts the run of ] just written, capped at 2 so that ]]]> is
     * still caught. For a]]>b the output is <![CDATA[a]]]]><![CDATA[>b]]>: the first section ends
     * after a]], and the > opens the next one.
     */
    private static void writeCDATASection(Writer writer, String text) throws IOException
    {
      String CDATA_START = "<![CDATA[";
      String CDATA_END = "]]>";
      
      writer.write( CDATA_START );
      
      int endFinder = 0;
      int length = text.length();
      for ( int i = 0; i < length; i++ )
      {
          char ch = text.charAt( i );
          switch ( ch )
          {
              case ']':
                  if ( endFinder < 2 )
                  {
                      endFinder++;
                  }
                  writer.write( ch );
                  break;
              // When two ] precede >, the section is closed and reopened before the >; the case
              // then falls through to default, which writes the > and resets endFinder.
              case '>':
                  if ( endFinder == 2 )
                  {
                      writer.write( CDATA_END );
                      writer.write( CDATA_START );
                  }
              default:
                  writer.write( ch );
                  endFinder = 0;
                  break;
          }
      }
      
      writer.write( CDATA_END );
    }


  /**
   * Wraps out in a BufferedOutputStream unless it already is one and, when debugging is on, puts
   * the logging filter outside that buffer so it sees every byte as it is written. A null stream
   * raises NullPointerException at once.
   */
  public XMLRQLWriter(
    OutputStream out,
    RQLSchema schema )
  {
    if ( out == null ) { throw new NullPointerException(); }

    if ( ! ( out instanceof BufferedOutputStream ) )
    {
      out = new BufferedOutputStream( out );
    }

    if (_DEBUG.isOn())
    {
      out = new LoggingFilterOutputStream(out);
    }

    _out = out;
    _schema = schema;
  }


  /**
   * Uses the schema returned by RQLSchemaProvider.latestSchema().
   */
  public XMLRQLWriter( OutputStream out )
  {
      this( out, RQLSchemaProvider.latestSchema() );
  }


  /**
   * Converts the whole construct before writing any byte, so a format or schema error leaves the
   * stream untouched; the message is then printed, terminated with EOT and flushed. IOExceptions
   * that SocketUtil classifies as a lost connection become ConnectionLostException and other
   * IOExceptions become RQLException; format errors and runtime exceptions are logged when
   * debugging is on and rethrown unchanged.
   */
  public void write( RQLConstruct construct ) throws RQLException
  {
    try
    {
      Document doc = convert( construct );

      if ( _DEBUG.isOn() )
      {
          _DEBUG.log( "Sending XML message." );
      }
      serialize(doc, _out);
      // EOT marks the end of the message for the reader; it is written straight to the stream
      // after serialize has flushed its character writer.
      _out.write( XMLRQLProtocolConstants.EOT );

      // Flushing pushes the buffered message out; without it a complete message could sit in the
      // BufferedOutputStream while the peer waits for it.
      _out.flush();
    }
    catch ( RQLMessageFormatException e )
    {
      if ( _DEBUG.isOn() )
      {
        _DEBUG.log( e );
      }

      throw e;
    }
    catch ( IOException e )
    {
      if ( _DEBUG.isOn() )
      {
        _DEBUG.log( e );
      }

      if ( SocketUtil.isConnectionLostException( e ) )
      {
        throw new ConnectionLostException( e );
      }
      throw new RQLException( e );
    }
    catch ( RuntimeException e )
    {
      if ( _DEBUG.isOn() )
      {
        _DEBUG.log( e );
      }
      throw e;
    }
  }


  /**
   * Writes the schema's XML header, a newline and its doctype, then the tree from the root
   * element, all in the schema's encoding; writeNode begins each element with a newline, so the
   * rql tag starts on the line after the doctype.
   */
  private void serialize(Document doc, OutputStream out) throws IOException, RQLMessageFormatException
  {
    Writer writer = new OutputStreamWriter(out, _schema.getEncoding());

    writer.write(_schema.getXMLHeader());
    writer.write('\n');
    writer.write(_schema.getDocType());

    writeNode(writer, 0, doc.getDocumentElement());
    // The writer keeps encoded characters of its own; flushing it here, rather than closing it,
    // pushes them to out before write adds the EOT byte and leaves the underlying stream open for
    // later messages.
    writer.flush();
  }

  
  /**
   * Debug-only stream that passes every byte on and collects the bytes of the current message,
   * logging them as UTF-8 with a byte count when the EOT byte goes by.
   */
  private static class LoggingFilterOutputStream extends FilterOutputStream
  {
    /**
     * Buffer for the current message; replaced by a fresh one after each log.
     */
    private ByteArrayOutputStream _loggerOut = new ByteArrayOutputStream(1024);

    public LoggingFilterOutputStream(OutputStream out)
    {
      super(out);
    }


    /**
     * The EOT byte itself is not buffered; it triggers logging of what was collected before it.
     */
    public void write(int b) throws IOException
    {
      super.write(b);

      if (b != XMLRQLProtocolConstants.EOT)
      {
        _loggerOut.write(b);
      }
      else
      {
        logBytes();
      }
    }


    /**
     * FilterOutputStream's array write hands each byte to write(int), which is where these bytes
     * are collected; this method then scans the range for EOT and calls logBytes at the first one
     * found.
     */
    public void write(byte[] b, int off, int len) throws IOException
    {
      super.write(b, off, len);

      int last = off + len;
      for (int i = off; i < last; i++)
      {
        if (b[i] == XMLRQLProtocolConstants.EOT)
        {
          logBytes();
          return;
        }
      }
    }

    
    /**
     * Logs the collected bytes decoded as UTF-8, whatever encoding the schema uses, and then their
     * count; the finally block starts a new buffer even if decoding fails, so one message's bytes
     * never mix with the next.
     */
    private void logBytes()
    {
      try
      {
        _DEBUG.log( _loggerOut.toString("UTF-8") );
        _DEBUG.log( "Sent " + _loggerOut.size() + " bytes." );
      }
      catch (UnsupportedEncodingException e)
      {
        _DEBUG.log( "Unable to convert received bytes (wrong encoding)", e );
      }
      finally
      {
        _loggerOut = new ByteArrayOutputStream(1024);
      }
    }

  }

}
