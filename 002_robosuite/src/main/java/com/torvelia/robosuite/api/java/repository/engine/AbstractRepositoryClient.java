package com.torvelia.robosuite.api.java.repository.engine;

import com.torvelia.robosuite.api.java.repository.construct.Attribute;
import com.torvelia.robosuite.api.java.repository.construct.AttributeType;
import com.torvelia.robosuite.api.java.repository.construct.Cluster;
import com.torvelia.robosuite.api.java.repository.construct.InputAttribute;
import com.torvelia.robosuite.api.java.repository.construct.InputObject;
import com.torvelia.robosuite.api.java.repository.construct.Project;
import com.torvelia.robosuite.api.java.repository.construct.RepositoryDateFormat;
import com.torvelia.robosuite.api.java.repository.construct.RoboServer;
import com.torvelia.robosuite.api.java.repository.construct.Robot;
import com.torvelia.robosuite.api.java.repository.construct.RobotSignature;
import com.torvelia.robosuite.api.java.repository.construct.Type;
import com.torvelia.robosuite.api.java.repository.io.xml.RepositoryDTD;
import com.torvelia.robosuite.api.java.rql.construct.EmbeddedFileBasedRobotLibrary;
import com.torvelia.robosuite.api.java.util.Base64Encoder;
import com.torvelia.robosuite.api.java.util.DOMUtil;
import com.torvelia.robosuite.api.java.util.XMLParserException;

import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Abstract base class for repository client implementations.
 */
public abstract class AbstractRepositoryClient implements RepositoryClient
{
    /**
     * Standard constructor.
     */
    protected AbstractRepositoryClient() {
    }
    
    /**
     * Get a list of all projects in the repository.
     * @return The projects.
     * @throws RepositoryClientException An error occurred in the
     * API or client.
     */
    public Project[] getProjects()
    throws RepositoryClientException {
        // Everything below runs inside this try, so DOM, parse and cast failures all reach the
        // caller as RepositoryClientException.
        try {
            Document request = newRequest();

            // newRequest builds a document whose root is "repository-request", so item(0) is that
            // root and each operation element is appended under it.
            Element requestRoot = (Element)request.getElementsByTagName(
                    "repository-request").item(0);
            Element getProjects = request.createElement("get-projects");
            requestRoot.appendChild(getProjects);

            // sendXML is supplied by the subclass. The response's root element holds one first
            // child whose tag names the outcome.
            Document response = sendXML(request);
            Element responseRoot = response.getDocumentElement();
            // The cast requires the root's first child to be an element. A leading text node
            // throws ClassCastException, and the generic catch below wraps it.
            Element responseContent = (Element)responseRoot.getFirstChild();
            String responseName = responseContent.getTagName();

            List<Project> projects = new ArrayList<Project>();
            // An empty project-list yields an empty array, not null.
            if ("project-list".equals(responseName)) {
                // Every child is cast to an element and read as one project name.
                for (Node projectName = responseContent.getFirstChild(); projectName != null; projectName = projectName.getNextSibling()) {
                    projects.add(
                            new Project(DOMUtil.content((Element)projectName))
                            );
                }
                return projects.toArray(new Project[projects.size()]);
            } else if ("error".equals(responseName)) {
                // The text of the error element becomes the exception message.
                throw new RepositoryClientException(DOMUtil.content(responseContent));
            } else {
                throw new RepositoryClientException("Unexpected response: " + responseName);
            }
        } catch (RepositoryClientException e) {
            // Rethrown as is, so the generic catch below does not wrap it a second time.
            throw e;
        } catch (Exception e) {
            // Any other exception, checked or runtime, is wrapped with its cause.
            throw new RepositoryClientException(e);
        }
    }

    /**
     * Get a list of all robots in the given project.
     * @param projectName The project.
     * @return The robots.
     * @throws RepositoryClientException An error occurred in the
     * API or client.
     */
    public Robot[] getRobotsInProject(String projectName)
    throws RepositoryClientException {
        try {
            Document request = newRequest();

            Element requestRoot = (Element)request.getElementsByTagName(
                    "repository-request").item(0);
            Element getRobotsInProject = request.createElement(
                    "get-robots-in-project");
            requestRoot.appendChild(getRobotsInProject);

            Element projectNameElement = request.createElement("project-name");
            getRobotsInProject.appendChild(projectNameElement);
            projectNameElement.appendChild(request.createTextNode(projectName));

            Document response = sendXML(request);
            Element responseRoot = response.getDocumentElement();
            Element responseContent = (Element)responseRoot.getFirstChild();
            String responseName = responseContent.getTagName();

            List<Robot> robots = new ArrayList<Robot>();
            if ("robot-list".equals(responseName)) {
                // One date format serves every robot in the response. If it cannot parse a
                // "last-modified" value, ParseException is wrapped below and the whole list fails.
                DateFormat dateFormat = RepositoryDateFormat.getDateFormat();
                // Each child must carry robot-name, version and last-modified child elements.
                for (Node robot = responseContent.getFirstChild(); robot != null; robot = robot.getNextSibling()) {
                    robots.add(
                            new Robot(
                                    DOMUtil.childElementContent(robot, "robot-name"),
                                    DOMUtil.childElementContent(robot, "version"),
                                    dateFormat.parse(DOMUtil.childElementContent(robot, "last-modified"))
                                    )
                            );
                }
                return robots.toArray(new Robot[robots.size()]);
            } else if ("error".equals(responseName)) {
                throw new RepositoryClientException(DOMUtil.content(responseContent));
            } else {
                throw new RepositoryClientException("Unexpected response: " + responseName);
            }
        } catch (RepositoryClientException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryClientException(e);
        }
    }

    /**
     * Get the signature for the given robot.
     * @param projectName The project.
     * @param robotName The robot.
     * @return The robot signature.
     * @throws RepositoryClientException An error occurred in
     * the API or client.
     */
    public RobotSignature getRobotSignature(String projectName, String robotName)
    throws RepositoryClientException {
        try {
            Document request = newRequest();

            Element requestRoot = (Element)request.getElementsByTagName(
                    "repository-request").item(0);
            Element getRobotSignature = request.createElement(
                    "get-robot-signature");
            requestRoot.appendChild(getRobotSignature);

            Element projectNameElement = request.createElement("project-name");
            getRobotSignature.appendChild(projectNameElement);
            projectNameElement.appendChild(request.createTextNode(projectName));

            Element robotNameElement = request.createElement("robot-name");
            getRobotSignature.appendChild(robotNameElement);
            robotNameElement.appendChild(request.createTextNode(robotName));

            Document response = sendXML(request);
            Element responseRoot = response.getDocumentElement();
            // The same first-child rule applies here. Only "robot-signature" goes on; any other
            // tag throws.
            Element robotSignature = (Element)responseRoot.getFirstChild();
            String responseName = robotSignature.getTagName();

            if (!"robot-signature".equals(responseName)) {
                if ("error".equals(responseName)) {
                    throw new RepositoryClientException(DOMUtil.content(robotSignature));
                } else {
                    throw new RepositoryClientException("Unexpected response: " + responseName);
                }
            }

            // Unlike the returned and stored lists, this result is not checked for null. If it is
            // null, getFirstChild throws NullPointerException, which is wrapped below.
            Element inputObjectsElement = DOMUtil.childElement(
                    robotSignature, "input-object-list");
            List<InputObject> inputObjects = new ArrayList<InputObject>();
            for (Node inputObjectElement = inputObjectsElement.getFirstChild(); inputObjectElement != null; inputObjectElement = inputObjectElement.getNextSibling()) {
                List <InputAttribute> attributes = new ArrayList<InputAttribute>();
                // Every input object needs an input-attribute-list child, which may be empty.
                for (Node attributeNode = DOMUtil.childElement(
                        inputObjectElement, "input-attribute-list").getFirstChild(); attributeNode != null; attributeNode = attributeNode.getNextSibling()) {
                    
                    // A missing "required" attribute means not required. Only the exact,
                    // case-sensitive value "true" counts, so "TRUE" gives false.
                    Node requiredAttribute = attributeNode.getAttributes().getNamedItem("required");
                    attributes.add(
                            new InputAttribute(
                                    DOMUtil.childElementContent(attributeNode, "attribute-name"),
                                AttributeType.parseAttributeType(
                                    DOMUtil.childElementContent(attributeNode, "attribute-type")),
                                    requiredAttribute != null 
                                        && "true".equals(((Attr)requiredAttribute).getValue())
                                    )
                            );
                }
                inputObjects.add(
                        new InputObject(
                                DOMUtil.childElementContent(inputObjectElement, "variable-name"),
                                DOMUtil.childElementContent(inputObjectElement, "type-name"),
                                attributes.toArray(new InputAttribute[attributes.size()])
                                )
                        );
            }

            Element returnedTypesElement = DOMUtil.childElement(robotSignature, "returned-type-list");
            List<Type> returnedTypes = new ArrayList<Type>();
            // returned-type-list may be absent. The signature then holds an empty returned-type
            // array.
            if (returnedTypesElement != null) {
                for (Node returnedTypeElement = returnedTypesElement.getFirstChild(); returnedTypeElement != null; returnedTypeElement = returnedTypeElement.getNextSibling()) {
                    List <Attribute> attributes = new ArrayList<Attribute>();
                    // Attributes are parsed the same way as input attributes, but are built as
                    // Attribute instead of InputAttribute.
                    for (Node attributeNode = DOMUtil.childElement(
                            returnedTypeElement, "returned-attribute-list").getFirstChild(); attributeNode != null; attributeNode = attributeNode.getNextSibling()) {
                        
                        Node requiredAttribute = attributeNode.getAttributes().getNamedItem("required");
                        attributes.add(
                                new Attribute(
                                        DOMUtil.childElementContent(attributeNode, "attribute-name"),
                                    AttributeType.parseAttributeType(
                                        DOMUtil.childElementContent(attributeNode, "attribute-type")),
                                        requiredAttribute != null 
                                            && "true".equals(((Attr)requiredAttribute).getValue())
                                        )
                                );
                    }
                    returnedTypes.add(
                            new Type(
                                    DOMUtil.childElementContent(returnedTypeElement, "type-name"),
                                    attributes.toArray(new Attribute[attributes.size()])
                                    )
                            );
                }
            }
            
            Element storedTypesElement = DOMUtil.childElement(robotSignature, "stored-type-list");
            List<Type> storedTypes = new ArrayList<Type>();
            // stored-type-list is optional too and gives an empty array when absent.
            if (storedTypesElement != null) {
                for (Node storedTypeElement = storedTypesElement.getFirstChild(); storedTypeElement != null; storedTypeElement = storedTypeElement.getNextSibling()) {
                    List <Attribute> attributes = new ArrayList<Attribute>();
                    for (Node attributeNode = DOMUtil.childElement(
                            storedTypeElement, "stored-attribute-list").getFirstChild(); attributeNode != null; attributeNode = attributeNode.getNextSibling()) {
                        
                        Node requiredAttribute = attributeNode.getAttributes().getNamedItem("required");
                        attributes.add(
                                new Attribute(
                                        DOMUtil.childElementContent(attributeNode, "attribute-name"),
                                    AttributeType.parseAttributeType(
                                        DOMUtil.childElementContent(attributeNode, "attribute-type")),
                                        requiredAttribute != null 
                                            && "true".equals(((Attr)requiredAttribute).getValue())
                                        )
                                );
                    }
                    storedTypes.add(
                            new Type(
                                    DOMUtil.childElementContent(storedTypeElement, "type-name"),
                                    attributes.toArray(new Attribute[attributes.size()])
                                    )
                            );
                }
            }

            // last-modified uses the same repository date format as robot lists. Name and version
            // are read from the signature element itself.
            DateFormat dateFormat = RepositoryDateFormat.getDateFormat();
            return new RobotSignature(
                    DOMUtil.childElementContent(robotSignature, "robot-name"),
                    DOMUtil.childElementContent(robotSignature, "version"),
                    dateFormat.parse(DOMUtil.childElementContent(robotSignature, "last-modified")),
                    inputObjects.toArray(new InputObject[inputObjects.size()]),
                    returnedTypes.toArray(new Type[returnedTypes.size()]),
                    storedTypes.toArray(new Type[storedTypes.size()])
                    );
        } catch (RepositoryClientException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryClientException(e);
        }
    }

    /**
     * Deploy a robot to the repository.
     * @param projectName The name of the project to deploy to.
     * @param robotName The name of the robot to be deployed.
     * @param robotDefinition The robot definition.
     * @param failIfExists Fail if a robot with the same name
     * already exists in this project.
     * @throws FileAlreadyExistsException A file with this name
     * already exists in this project.
     * @throws RepositoryClientException An error occurred on
     * the client or server.
     */
    public void deployRobot(String projectName, String robotName, byte[] robotDefinition, boolean failIfExists)
    throws FileAlreadyExistsException, RepositoryClientException {
        doDeploy(projectName, robotName, robotDefinition, failIfExists, "robot");
    }
    
    /**
     * Deploy a type to the repository.
     * @param projectName The name of the project to deploy to.
     * @param typeName The name of the type to be deployed.
     * @param typeDefinition The type definition.
     * @param failIfExists Fail if a type with the same name
     * already exists in this project.
     * @throws FileAlreadyExistsException A file with this name
     * already exists in this project.
     * @throws RepositoryClientException An error occurred on
     * the client or server.
     */
    public void deployType(String projectName, String typeName, byte[] typeDefinition, boolean failIfExists)
    throws FileAlreadyExistsException, RepositoryClientException {
        doDeploy(projectName, typeName, typeDefinition, failIfExists, "type");
    }
    
    /**
     * Deploy a snippet to the repository.
     * @param projectName The name of the project to deploy to.
     * @param snippetName The name of the snippet to be
     * deployed.
     * @param snippetDefinition The snippet definition.
     * @param failIfExists Fail if a snippet with the same name
     * already exists in this project.
     * @throws FileAlreadyExistsException A file with this name
     * already exists in this project.
     * @throws RepositoryClientException An error occurred on
     * the client or server.
     */
    public void deploySnippet(String projectName, String snippetName, byte[] snippetDefinition, boolean failIfExists)
    throws FileAlreadyExistsException, RepositoryClientException {
        doDeploy(projectName,snippetName, snippetDefinition, failIfExists, "snippet");
    }
    
    /**
     * Deploy a resource to the repository.
     * @param projectName The name of the project to deploy to.
     * @param resourceName The name of the resource to be deployed.
     * @param resourceDefinition The resource definition.
     * @param failIfExists Fail if a resource with the same name already exists in this project.
     * @throws FileAlreadyExistsException A file with this name
     * already exists in this project.
     * @throws RepositoryClientException An error occurred on
     * the client or server.
     */
    public void deployResource(String projectName, String resourceName, byte[] resourceDefinition, boolean failIfExists)
    throws FileAlreadyExistsException, RepositoryClientException {
        doDeploy(projectName, resourceName, resourceDefinition, failIfExists,
                "resource");
    }
    
    /**
     * Deploy a library to the repository.
     * @param projectName The name of the project to deploy the library to.
     * @param library The library definition.
     * @param failIfExists Fail if a library with the same name
     * already exists in this project.
     * @throws FileAlreadyExistsException A file with this name
     * already exists in this project.
     * @throws RepositoryClientException An error occurred on
     * the client or server.
     */
    public void deployLibrary(String projectName, EmbeddedFileBasedRobotLibrary library, boolean failIfExists)
    throws FileAlreadyExistsException, RepositoryClientException {
        doDeploy(projectName, "NA", library.toByteArray(), failIfExists, "library");
    }
    
    /**
     * Delete a robot from the repository.
     * @param projectName The name of the project to delete from.
     * @param robotName The name of the robot to be deleted.
     * @param silent Whether the deletion is silent.
     * @throws FileNotFoundException The robot could not be found.
     * @throws RepositoryClientException An error occurred.
     */
    public void deleteRobot(String projectName, String robotName, boolean silent)
    throws RepositoryClientException, FileNotFoundException {
        doDelete(projectName, robotName, silent, "robot");
    }
    
    /**
     * Delete a type from the repository.
     * @param projectName The name of the project to delete from.
     * @param typeName The name of the type to be deleted.
     * @param silent Whether the deletion is silent.
     * @throws FileNotFoundException The type could not be found.
     * @throws RepositoryClientException An error occurred.
     */
    public void deleteType(String projectName, String typeName, boolean silent)
    throws RepositoryClientException, FileNotFoundException {
        doDelete(projectName, typeName, silent, "type");
    }
    
    /**
     * Delete a snippet from the repository.
     * @param projectName The name of the project to delete from.
     * @param snippetName The name of the snippet to be deleted.
     * @param silent Whether the deletion is silent.
     * @throws FileNotFoundException The snippet could not be found.
     * @throws RepositoryClientException An error occurred.
     */
    public void deleteSnippet(String projectName, String snippetName, boolean silent)
    throws RepositoryClientException, FileNotFoundException {
        doDelete(projectName, snippetName, silent, "snippet");
    }
    
    /**
     * Delete a resource from the repository.
     * @param projectName The name of the project to delete from.
     * @param resourceName The name of the resource to be deleted.
     * @param silent Whether the deletion is silent.
     * @throws FileNotFoundException The resource could not be found.
     * @throws RepositoryClientException An error occurred.
     */
    public void deleteResource(String projectName, String resourceName, boolean silent)
    throws RepositoryClientException, FileNotFoundException {
        doDelete(projectName, resourceName, silent, "resource");
    }
    
    /**
     * The type and silent flag go out as attributes, and the project and file names as child
     * elements. There is no try/catch here, so runtime exceptions from DOM access reach the caller
     * unwrapped.
     */
    private void doDelete(String projectName, String fileName,
                          boolean silent, String type)
    throws RepositoryClientException, FileNotFoundException {

        Document request = newRequest();

        Element requestRoot = (Element)request.getElementsByTagName(
                "repository-request").item(0);
        Element deleteElement = request.createElement("delete-file");
        deleteElement.setAttribute("file-type", type);
        // The flag is written as the literal "true" or "false".
        deleteElement.setAttribute("silent", silent ? "true" : "false");
        requestRoot.appendChild(deleteElement);

        Element projectNameElement = request.createElement("project-name");
        deleteElement.appendChild(projectNameElement);
        projectNameElement.appendChild(request.createTextNode(projectName));

        Element robotNameElement = request.createElement("file-name");
        deleteElement.appendChild(robotNameElement);
        robotNameElement.appendChild(request.createTextNode(fileName));

        Document response = sendXML(request);

        Element responseRoot = response.getDocumentElement();
        // If the root has no child, result is null and getTagName throws NullPointerException,
        // which is not wrapped in this method.
        Element result = (Element)responseRoot.getFirstChild();
        String responseName = result.getTagName();

        // Only "delete-successful" counts as success; any other tag throws.
        if ("delete-successful".equals(responseName)) {
            // do nothing - success!
        } else if ("error".equals(responseName)) {
            String errorType = result.getAttribute("type");
            // getAttribute returns "" when "type" is absent. Only "file-not-found" maps to
            // FileNotFoundException; any other value, or none, becomes RepositoryClientException.
            if ("file-not-found".equals(errorType)) {
                throw new FileNotFoundException(DOMUtil.content(result));
            } else {
                throw new RepositoryClientException(DOMUtil.content(result));
            }
        } else {
            throw new RepositoryClientException("Unexpected response: " +
                                                responseName);
        }
    }
    
    /**
     * Obtains the RoboServer clusters.
     * @return All clusters on the repository.
     * @throws RepositoryClientException Unable to retrieve the clusters.
     */
    public Cluster[] getRoboServerClusters()
    throws RepositoryClientException {
        try {
            Document request = newRequest();

            Element requestRoot = (Element)request.getElementsByTagName(
                    "repository-request").item(0);
            Element getClusters = request.createElement("get-clusters");
            requestRoot.appendChild(getClusters);

            Document response = sendXML(request);
            Element responseRoot = response.getDocumentElement();
            Element responseContent = (Element)responseRoot.getFirstChild();
            String responseName = responseContent.getTagName();

            List<Cluster> clusters = new ArrayList<Cluster>();
            // Every cluster child must be an element, and so must every node under it. Any text
            // node between them fails the cast.
            if ("clusters".equals(responseName)) {
                for (Node clusterNode = responseContent.getFirstChild(); clusterNode != null; clusterNode = clusterNode.getNextSibling()) {
                    List<RoboServer> servers = new ArrayList<RoboServer>();
                    for(Node serverNode = clusterNode.getFirstChild(); serverNode != null; serverNode = serverNode.getNextSibling()) {
                        Element elm = (Element) serverNode;
                        String host = elm.getAttribute("host");
                        // getAttribute returns "" for an absent attribute, so a missing or
                        // non-numeric port throws NumberFormatException. The generic catch wraps
                        // it.
                        int port = Integer.parseInt(elm.getAttribute("port"));
                        boolean isPrimary = "true".equalsIgnoreCase(elm.getAttribute("primary"));
                        servers.add(new RoboServer(host, port));
                    }
                    Element elm = (Element) clusterNode;
                    String name = elm.getAttribute("name");
                    // The ssl check is case-insensitive, so "TRUE" enables it, and an absent
                    // attribute means false. This differs from the exact "true" match used for
                    // required attributes.
                    boolean ssl = "true".equalsIgnoreCase(elm.getAttribute("ssl"));
                    // A cluster with no server children gets an empty server array.
                    clusters.add(new Cluster(name, servers.toArray(new RoboServer[servers.size()]), ssl));
                }
                return clusters.toArray(new Cluster[clusters.size()]);
            } else if ("error".equals(responseName)) {
                throw new RepositoryClientException(DOMUtil.content(responseContent));
            } else {
                throw new RepositoryClientException("Unexpected response: " + responseName);
            }
        } catch (RepositoryClientException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryClientException(e);
        }
    }
    
    /**
     * Unlike delete, all metadata is sent as attributes of upload-file, and the definition is sent
     * as Base64 text. Because the method is protected, subclasses can send other file types.
     */
    protected void doDeploy(String projectName, String fileName, byte[] robotDefinition,
                          boolean failIfExists, String fileType)
    throws FileAlreadyExistsException, RepositoryClientException {

        Document request = newRequest();

        Element requestRoot = (Element)request.getElementsByTagName(
                "repository-request").item(0);
        Element element = request.createElement("upload-file");
        element.setAttribute("project-name", projectName);
        element.setAttribute("file-name", fileName);
        element.setAttribute("file-type", fileType);
        element.setAttribute("fail-if-exists", failIfExists ? "true" : "false");

        // Base64 output holds only letters, digits, "+", "/" and "=", so it cannot contain "]]>"
        // and end the CDATA section early.
        Text text = request.createCDATASection(Base64Encoder.encode(robotDefinition));
        element.appendChild(text);
        requestRoot.appendChild(element);

        // There is no try/catch here, so runtime exceptions from the response reach the caller
        // unwrapped.
        Document response = sendXML(request);

        Element responseRoot = response.getDocumentElement();
        Element result = (Element)responseRoot.getFirstChild();
        // Only an "error" first child counts as failure. Any other element, whatever its name, is
        // taken as a successful upload.
        if ("error".equals(result.getTagName())) {
            String type = result.getAttribute("type");
            // Only the "file-already-exists" type maps to FileAlreadyExistsException. A missing or
            // different type gives RepositoryClientException.
            if ("file-already-exists".equals(type)) {
                throw new FileAlreadyExistsException(DOMUtil.content(result));
            } else {
                throw new RepositoryClientException(DOMUtil.content(result));
            }
        }
    }

    /**
     * Sends the XML document to the repository and return
     * a new DOM representing the response.
     * @param document The request.
     * @return The response.
     * @throws RepositoryClientException Unable to send/receive
     * the XML.
     */
    protected abstract Document sendXML(Document document)
    throws RepositoryClientException;

    /**
     * Every request starts from a fresh document that declares the latest repository DTD. Its root
     * "repository-request" is what callers look up by tag name.
     */
    private Document newRequest() throws XMLParserException {
        return DOMUtil.newDocument(
                RepositoryDTD.getLatest().getPublicID(),
                RepositoryDTD.getLatest().getSystemID(),
                "repository-request"
                );
    }
    
}
