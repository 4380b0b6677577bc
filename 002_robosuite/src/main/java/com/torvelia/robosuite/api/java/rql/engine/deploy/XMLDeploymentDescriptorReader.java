/*
 * Turns an XML deployment descriptor into a DeploymentDescriptor holding an engine, an optional
 * robot library, a list of environments and optional credentials. read parses the input source
 * with a shared entity resolver that serves bundled DTD bytes by public ID. It then passes the
 * document to parseDeploymentDocument, which hands each section to its own parser method. Engine
 * parsing recurses from a distributing engine into the remote engines listed in its policy.
 * Embedded robot libraries are loaded through the instance's resource provider, falling back to
 * URL loading. Failures reach the caller of read as a DeploymentException.
 */
package com.torvelia.robosuite.api.java.rql.engine.deploy;

import com.torvelia.robosuite.api.java.rql.construct.Binary;
import com.torvelia.robosuite.api.java.rql.construct.EmbeddedFileBasedRobotLibrary;
import com.torvelia.robosuite.api.java.rql.construct.Environment;
import com.torvelia.robosuite.api.java.rql.construct.Environments;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequestFactory;
import com.torvelia.robosuite.api.java.rql.construct.RepositoryRobotLibrary;
import com.torvelia.robosuite.api.java.rql.construct.RobotLibrary;
import com.torvelia.robosuite.api.java.rql.construct.URLFileBasedRobotLibrary;
import com.torvelia.robosuite.api.java.rql.construct.URLFolderBasedRobotLibrary;
import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.dist.ClientSideDistributingRQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.dist.DistributionPolicy;
import com.torvelia.robosuite.api.java.rql.engine.dist.RandomDistributionPolicy;
import com.torvelia.robosuite.api.java.rql.engine.dist.RoundRobinDistributionPolicy;
import com.torvelia.robosuite.api.java.rql.engine.remote.RemoteRQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.remote.socket.SocketBasedObjectRQLProtocol;
import com.torvelia.robosuite.api.java.rql.engine.remote.socket.SocketBasedXMLRQLProtocol;
import com.torvelia.robosuite.api.java.rql.io.RQLMessageFormatException;
import com.torvelia.robosuite.api.java.rql.io.xml.XMLRQLReader;
import com.torvelia.robosuite.api.java.util.DOMUtil;
import com.torvelia.robosuite.api.java.util.Debug;
import com.torvelia.robosuite.api.java.util.ObjectUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Instances keep only the input source and resource provider; the DTD bytes and the resolver are
 * static, so every reader shares them without reloading.
 */
class XMLDeploymentDescriptorReader implements DeploymentDescriptorReader {
    private static final Debug _DEBUG = Debug.getDebug(XMLDeploymentDescriptorReader.class);
    
    /**
     * Names of the bundled DTDs, each loaded once in the static block through
     * ObjectUtil.loadResource with this class as the anchor.
     */
    private static final String _ROBOSUITE_DEPLOY_DTD_VERSION_1_1_RESOURCE_NAME = "deployment-descriptor_1_1.dtd";
    private static final String _ROBOSUITE_DEPLOY_DTD_VERSION_1_2_RESOURCE_NAME = "deployment-descriptor_1_2.dtd";
    private static final String _ROBOSUITE_DEPLOY_DTD_VERSION_1_3_RESOURCE_NAME = "deployment-descriptor_1_3.dtd";
    private static final String _ROBOSUITE_DEPLOY_DTD_VERSION_1_4_RESOURCE_NAME = "deployment-descriptor_1_4.dtd";
    private static final String _ROBOSUITE_DEPLOY_DTD_VERSION_1_5_RESOURCE_NAME = "deployment-descriptor_1_5.dtd";
    private static final String _ROBOSUITE_DEPLOY_DTD_VERSION_1_6_RESOURCE_NAME = "deployment-descriptor_1_6.dtd";
    private static final String _ROBOSUITE_DEPLOY_DTD_VERSION_1_7_RESOURCE_NAME = "deployment-descriptor_1_7.dtd";
    /**
     * Public IDs the resolver compares against the document's DOCTYPE; version 1.1 has no ID
     * because it is the fallback for anything unmatched.
     */
    private static final String _ROBOSUITE_DEPLOY_DTD_VERSION_1_2_PUBLIC_ID =
            "-//Kapow Technologies//DTD RoboSuite Deployment Descriptor 1.2//EN";
    private static final String _ROBOSUITE_DEPLOY_DTD_VERSION_1_3_PUBLIC_ID =
            "-//Kapow Technologies//DTD RoboSuite Deployment Descriptor 1.3//EN";
    private static final String _ROBOSUITE_DEPLOY_DTD_VERSION_1_4_PUBLIC_ID =
            "-//Kapow Technologies//DTD RoboSuite Deployment Descriptor 1.4//EN";
    private static final String _ROBOSUITE_DEPLOY_DTD_VERSION_1_5_PUBLIC_ID =
            "-//Kapow Technologies//DTD RoboSuite Deployment Descriptor 1.5//EN";
    private static final String _ROBOSUITE_DEPLOY_DTD_VERSION_1_6_PUBLIC_ID =
            "-//Kapow Technologies//DTD RoboSuite Deployment Descriptor 1.6//EN";
    private static final String _ROBOSUITE_DEPLOY_DTD_VERSION_1_7_PUBLIC_ID =
            "-//Kapow Technologies//DTD RoboSuite Deployment Descriptor 1.7//EN";
    
    /**
     * DTD contents read once at class load; the resolver wraps them in a new ByteArrayInputStream
     * on every call, so each parse reads from the first byte.
     */
    private static final byte[] _DEPLOYMENT_DTD_VERSION_1_1_BYTES;
    private static final byte[] _DEPLOYMENT_DTD_VERSION_1_2_BYTES;
    private static final byte[] _DEPLOYMENT_DTD_VERSION_1_3_BYTES;
    private static final byte[] _DEPLOYMENT_DTD_VERSION_1_4_BYTES;
    private static final byte[] _DEPLOYMENT_DTD_VERSION_1_5_BYTES;
    private static final byte[] _DEPLOYMENT_DTD_VERSION_1_6_BYTES;
    private static final byte[] _DEPLOYMENT_DTD_VERSION_1_7_BYTES;
    
    /**
     * The default resource provider, which tries to load resources as URLs.
     */
    private static final ResourceProvider _DEFAULT_RESOURCE_PROVIDER = new DefaultResourceProvider();
    
    /**
     * The null resource provider, which simply returns <tt>null</tt> for all resources.
     */
    private static final ResourceProvider _NULL_RESOURCE_PROVIDER = new NullResourceProvider();
    
    /**
     * Created once in the static block and passed to DOMUtil.parseDocument by every read call.
     */
    private static final EntityResolver _ENTITY_RESOLVER;
    
    static {
    	// Each DTD is loaded eagerly, so every external entity the parser asks for is answered
    	// from these in-memory arrays.
    	String name;
    	name = _ROBOSUITE_DEPLOY_DTD_VERSION_1_1_RESOURCE_NAME;
    	_DEPLOYMENT_DTD_VERSION_1_1_BYTES = loadResource(name);
    	name = _ROBOSUITE_DEPLOY_DTD_VERSION_1_2_RESOURCE_NAME;
    	_DEPLOYMENT_DTD_VERSION_1_2_BYTES = loadResource(name);
    	name = _ROBOSUITE_DEPLOY_DTD_VERSION_1_3_RESOURCE_NAME;
    	_DEPLOYMENT_DTD_VERSION_1_3_BYTES = loadResource(name);
    	name = _ROBOSUITE_DEPLOY_DTD_VERSION_1_4_RESOURCE_NAME;
    	_DEPLOYMENT_DTD_VERSION_1_4_BYTES = loadResource(name);
    	name = _ROBOSUITE_DEPLOY_DTD_VERSION_1_5_RESOURCE_NAME;
    	_DEPLOYMENT_DTD_VERSION_1_5_BYTES = loadResource(name);
    	name = _ROBOSUITE_DEPLOY_DTD_VERSION_1_6_RESOURCE_NAME;
    	_DEPLOYMENT_DTD_VERSION_1_6_BYTES = loadResource(name);
    	name = _ROBOSUITE_DEPLOY_DTD_VERSION_1_7_RESOURCE_NAME;
    	_DEPLOYMENT_DTD_VERSION_1_7_BYTES = loadResource(name);
    	_ENTITY_RESOLVER = new EntityResolver() {
			// Tests the newest version first; any public ID not listed, including a null one, gets
			// the 1.1 DTD, so the parser always receives an input source rather than following the
			// system ID.
			public InputSource resolveEntity(String publicId, String systemId) {
				if (_ROBOSUITE_DEPLOY_DTD_VERSION_1_7_PUBLIC_ID.equals(publicId)) {
	                return new InputSource(new ByteArrayInputStream(_DEPLOYMENT_DTD_VERSION_1_7_BYTES));
	            } else if (_ROBOSUITE_DEPLOY_DTD_VERSION_1_6_PUBLIC_ID.equals(publicId)) {
	                return new InputSource(new ByteArrayInputStream(_DEPLOYMENT_DTD_VERSION_1_6_BYTES));
	            } else if (_ROBOSUITE_DEPLOY_DTD_VERSION_1_5_PUBLIC_ID.equals(publicId)) {
	                return new InputSource(new ByteArrayInputStream(_DEPLOYMENT_DTD_VERSION_1_5_BYTES));
	            } else if (_ROBOSUITE_DEPLOY_DTD_VERSION_1_4_PUBLIC_ID.equals(publicId)) {
	                return new InputSource(new ByteArrayInputStream(_DEPLOYMENT_DTD_VERSION_1_4_BYTES));
	            } else if (_ROBOSUITE_DEPLOY_DTD_VERSION_1_3_PUBLIC_ID.equals(publicId)) {
	                return new InputSource(new ByteArrayInputStream(_DEPLOYMENT_DTD_VERSION_1_3_BYTES));
	            } else if (_ROBOSUITE_DEPLOY_DTD_VERSION_1_2_PUBLIC_ID.equals(publicId)) {
	                return new InputSource(new ByteArrayInputStream(_DEPLOYMENT_DTD_VERSION_1_2_BYTES));
	            } else {
	                return new InputSource(new ByteArrayInputStream(_DEPLOYMENT_DTD_VERSION_1_1_BYTES));
	            }
			}
    	};
    }
    
    /**
     * Logs only when debugging is on, then leaves the lookup itself to ObjectUtil.
     */
    private static byte[] loadResource(String resourceName) {
        if (_DEBUG.isOn()) {
            _DEBUG.log("Loading " + resourceName + " from local resource.");
        }
        return ObjectUtil.loadResource(XMLDeploymentDescriptorReader.class, resourceName);
    }
    
    private final InputSource _inputSource;
    private final ResourceProvider _resourceProvider;
    
    /**
     * Constructor.
     *
     * @param inputSource The input source.
     */
    public XMLDeploymentDescriptorReader(InputSource inputSource) {
        // Delegates with a null provider, which the two-argument constructor replaces with the
        // null provider.
        this(inputSource, null);
    }
    
    /**
     * Constructor.
     *
     * @param inputSource The input source.
     * @param resourceProvider The resource provider.
     */
    public XMLDeploymentDescriptorReader(InputSource inputSource, ResourceProvider resourceProvider) {
        // A null input source is rejected here rather than later in read, so a constructed reader
        // always has something to parse.
        if (inputSource == null) {
            throw new NullPointerException();
        }
        _inputSource = inputSource;
        // Substituting the null provider means readBinaryResource never calls a method on null and
        // simply falls through to URL loading.
        _resourceProvider = ((resourceProvider != null) ? resourceProvider : _NULL_RESOURCE_PROVIDER);
    }
    
    /**
     * Read the deployment descriptor.
     *
     * @return the deployment descriptor.
     * @throws DeploymentException if a problem occurs.
     */
    public DeploymentDescriptor read() throws DeploymentException {
        // DeploymentException is rethrown unchanged so messages from the parse helpers are not
        // wrapped twice. Any other exception is wrapped with its message appended, for example a
        // NumberFormatException from a cache-timeout attribute.
        try {
            Document doc = DOMUtil.parseDocument(_inputSource, _ENTITY_RESOLVER);
            return parseDeploymentDocument(doc);
        } catch (DeploymentException e) {
            throw e;
        } catch (Exception e) {
            if (_DEBUG.isOn()) {
                _DEBUG.log("Unable to read deployment descriptor", e);
            }
            throw new DeploymentException(
                    "Unable to read deployment descriptor. " + e.getMessage(), e);
        }
    }
    
    protected DeploymentDescriptor parseDeploymentDocument(Document doc)
    throws DeploymentException {
        // getElementsByTagName searches the whole document, so the first matching element anywhere
        // is used and later ones are ignored; item(0) yields null when the tag is absent.
        Element engineElement = (Element)doc.getElementsByTagName("engine").item(0);
        Element robotLibraryElement = (Element)doc.getElementsByTagName("robot-library").item(0);
        Element environmentsElement = (Element)doc.getElementsByTagName("environments").item(0);
    	// The engine is parsed before the library, so a bad engine section fails the read even
    	// when the library section is valid.
    	RQLEngine engine = parseEngineElement(engineElement);
    	RobotLibrary library = parseRobotLibraryElement(robotLibraryElement);
        List environments = new ArrayList();
    	// Without an environments element the descriptor still gets an Environments, built from an
    	// empty list.
    	if (environmentsElement != null) {
    	    NodeList environmentNodes = environmentsElement.getChildNodes();
    	    for (int i=0; i < environmentNodes.getLength(); i++) {
    	        Node node = environmentNodes.item(i);
    	        // Only element children become environments; whitespace text and comments between
    	        // them are skipped.
    	        if (node instanceof Element) {
    	            environments.add(convertEnvironment((Element)node));
    	        }
    	    }
    	}
        //
        // Read userid and password
        //
        Element credentialsElement = (Element)doc.getElementsByTagName("credentials").item(0);
        String userid = null;
        String password = null;
        // DOM getAttribute returns an empty string for a missing attribute, so a credentials
        // element without a username gives "", while no credentials element at all leaves both
        // values null.
        if (credentialsElement != null) {
            userid = credentialsElement.getAttribute("username");
            password = credentialsElement.getAttribute("password");
        }
    	return new DeploymentDescriptor(engine, library, new Environments(environments), userid, password);
    }
    
    private static RQLEngine parseEngineElement(Element engineElement)
    throws DeploymentException {
        // A remote-engine child is checked first, then distributing-engine; if both are present
        // the remote one wins, and if neither is present a DeploymentException is thrown.
        Element engineTypeElement =
                DOMUtil.childElement(engineElement, "remote-engine");
        if (engineTypeElement != null) {
            return parseRemoteEngineElement(engineTypeElement);
        }
        engineTypeElement =
                DOMUtil.childElement(engineElement, "distributing-engine");
        if (engineTypeElement != null) {
            return parseDistributingEngineElement(engineTypeElement);
        }
        throw new DeploymentException("No engine specification found.");
    }
    
    private static ClientSideDistributingRQLEngine parseDistributingEngineElement(
            Element distEngineElement)
    throws DeploymentException {
        // The policy is parsed first, then the retry flag; for example
        // retry-if-connection-lost="true" gives true, and an absent attribute gives false.
        return new ClientSideDistributingRQLEngine(parseDistributionPolicy(distEngineElement),
                booleanAttribute("retry-if-connection-lost", distEngineElement));
    }
    
    private static boolean booleanAttribute(String attributeName, Element element) {
        // Boolean.valueOf is true only for "true" in any letter case, so "TRUE" gives true while
        // "yes", "1" or a missing attribute give false.
        return Boolean.valueOf(element.getAttribute(attributeName)).booleanValue();
    }
    
    private static DistributionPolicy parseDistributionPolicy(Element distEngineElement)
    throws DeploymentException {
        // Random policy is checked before round robin, so the first one found decides. Its direct
        // remote-engine children are collected in document order, and an empty list is passed on
        // as is.
        Element randomDistributionPolicy =
                DOMUtil.childElement(distEngineElement, "random-distribution-policy");
        if (randomDistributionPolicy != null) {
            List engines = new ArrayList();
            for (Iterator iterator = DOMUtil.childElements(randomDistributionPolicy, "remote-engine")
                    .iterator(); iterator.hasNext(); ) {
                engines.add(parseRemoteEngineElement((Element)iterator.next()));
            }
            return new RandomDistributionPolicy(engines);
        }
        Element roundRobinDistributionPolicy =
                DOMUtil.childElement(distEngineElement, "round-robin-distribution-policy");
        if (roundRobinDistributionPolicy != null) {
            List engines = new ArrayList();
            for (Iterator iterator = DOMUtil.childElements(roundRobinDistributionPolicy, "remote-engine")
                    .iterator(); iterator.hasNext(); ) {
                engines.add(parseRemoteEngineElement((Element)iterator.next()));
            }
            return new RoundRobinDistributionPolicy(engines);
        }
        throw new DeploymentException("Unknown distribution policy.");
    }
    
    private static RemoteRQLEngine parseRemoteEngineElement(Element remoteEngineElement)
    throws DeploymentException {
        // Unlike the engine lookups above, this searches all descendants, and the XML protocol is
        // tried before the object protocol.
        Element socketXMLProtocolElement =
                (Element)remoteEngineElement.getElementsByTagName("socket-xml-protocol").item(0);
        if (socketXMLProtocolElement != null) {
            String host = socketXMLProtocolElement.getAttribute("host");
            try {
                // A missing or non-numeric port or timeout makes parseInt throw; the exception is
                // turned into a DeploymentException.
                int port = Integer.parseInt(socketXMLProtocolElement.getAttribute("port"));
                int timeout = Integer.parseInt(socketXMLProtocolElement.getAttribute("timeout"));
                // Only a timeout of exactly 300000 becomes 0 before the protocol is built; for
                // example 299999 is passed through unchanged.
                if (timeout == 300000) {
                    timeout = 0;
                }
                return new RemoteRQLEngine(new SocketBasedXMLRQLProtocol(host, port, timeout));
            } catch (NumberFormatException e) {
                throw new DeploymentException("Could not parse XML attribute as integer", e);
            }
        }
        Element socketBinaryProtocolElement =
                (Element)remoteEngineElement.getElementsByTagName("socket-object-protocol").item(0);
        if (socketBinaryProtocolElement != null) {
            String host = socketBinaryProtocolElement.getAttribute("host");
            try {
                int port = Integer.parseInt(socketBinaryProtocolElement.getAttribute("port"));
                int timeout = Integer.parseInt(socketBinaryProtocolElement.getAttribute("timeout"));
                if (timeout == 300000) {
                    timeout = 0;
                }
                return new RemoteRQLEngine(new SocketBasedObjectRQLProtocol(host, port, timeout));
            } catch (NumberFormatException e) {
                throw new DeploymentException("Could not parse XML attribute as integer", e);
            }
        }
        throw new DeploymentException("Unknown remote engine specification.");
    }
    
    private RobotLibrary parseRobotLibraryElement(Element robotLibraryElement)
    throws DeploymentException {
    	// A descriptor without a robot-library element is allowed and yields a null library, which
    	// parseDeploymentDocument stores as is.
    	if (robotLibraryElement == null) {
    	    return null;
    	}
        try {
            Element element;
        	// The default library is searched among all descendants, the other kinds only among
        	// direct children; the order of these checks sets the priority when several are
        	// present.
        	element =
        		    (Element)robotLibraryElement.getElementsByTagName("default-robot-library").item(0);
        	if (element != null) {
        		return RQLRequestFactory.DEFAULT_ROBOT_LIBRARY;
        	}
        	element = DOMUtil.childElement(robotLibraryElement, "embedded-file-robot-library");
        	if (element != null) {
        		// The element's text is the resource name handed to readBinaryResource, which
        		// reads the whole resource into a Binary.
        		return new EmbeddedFileBasedRobotLibrary(readBinaryResource(DOMUtil.content(element)));
        	}
        	element = DOMUtil.childElement(robotLibraryElement, "url-file-robot-library");
        	if (element != null) {
                String url = DOMUtil.content(element);
                // cache-timeout is optional here; a non-numeric value throws
                // NumberFormatException, which this catch does not handle, so read wraps it.
                return (element.hasAttribute("cache-timeout") ?
                        new URLFileBasedRobotLibrary(url,
                        Integer.parseInt(element.getAttribute("cache-timeout"))) :
                        new URLFileBasedRobotLibrary(url));
            }
        	element = DOMUtil.childElement(robotLibraryElement, "url-folder-robot-library");
        	if (element != null) {
                return new URLFolderBasedRobotLibrary(DOMUtil.content(element));
            }
        	element = DOMUtil.childElement(robotLibraryElement, "repository-robot-library");
        	if (element != null) {
                String url = element.getAttribute("repository-url");
                String projectName = element.getAttribute("project-name");
                // For a repository library cache-timeout is required and parsed as a long; a
                // missing value makes parseLong throw.
                long cacheTimeout = Long.parseLong(element.getAttribute("cache-timeout"));
                // Username and password stay null when their attributes are absent, instead of
                // taking the empty string getAttribute would return.
                String user = null;
                if (element.hasAttribute("username")) {
                    user = element.getAttribute("username");
                }
                String pass = null;
                if (element.hasAttribute("password")) {
                    pass = element.getAttribute("password");
                }
                return new RepositoryRobotLibrary(url, projectName, cacheTimeout, user, pass);
            }
        } catch (IOException e) {
            // Only an IOException from loading an embedded file reaches this catch.
            throw new DeploymentException(e);
        }
        throw new DeploymentException("No robot library specification found.");
    }
    
    private Binary readBinaryResource(String url)
    throws IOException {
        // The configured provider is asked first; only if it returns null is the name tried as a
        // URL, and if both fail an IOException names the resource.
        InputStream in = _resourceProvider.getResourceAsStream(url);
        if (in == null) {
            in = _DEFAULT_RESOURCE_PROVIDER.getResourceAsStream(url);
        }
        if (in == null) {
            throw new IOException("Unable to load the resource \"" + url + "\".");
        }
        // The stream is closed whether or not building the Binary succeeds.
        try {
            return new Binary(in);
        } finally {
            try {
                // A failure while closing is ignored, so it cannot replace the Binary already
                // returned or the exception already thrown.
                in.close();
            } catch (IOException e) {
                // Ignore this
            }
        }
    }
    
    private static Environment convertEnvironment(Element environmentElement)
    throws DeploymentException {
        try {
            // Environment parsing is shared with the RQL XML reader; its format errors are turned
            // into DeploymentException to match the other parse helpers.
            return XMLRQLReader.convertEnvironment(environmentElement);
        } catch (RQLMessageFormatException e) {
            throw new DeploymentException(e);
        }
    }
    
    /**
     * The default resource provider, which tries to load resources as URLs.
     */
    private static final class DefaultResourceProvider implements ResourceProvider {
        public InputStream getResourceAsStream(String name) {
            try {
                // A malformed name throws MalformedURLException, a subclass of IOException, so it
                // also ends in null rather than an exception.
                return new URL(name).openStream();
            } catch (IOException e) {
                return null;
            }
        }
    }
    
    /**
     * The null resource provider, which simply returns <tt>null</tt> for all resources.
     */
    private static final class NullResourceProvider implements ResourceProvider {
        public InputStream getResourceAsStream(String name) {
            // With this provider, embedded files are read only through the URL fallback in
            // readBinaryResource.
            return null;
        }
    }
    
}
