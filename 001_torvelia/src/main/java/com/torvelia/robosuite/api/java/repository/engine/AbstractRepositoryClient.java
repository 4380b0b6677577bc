/*
 * Implements the repository client operations as XML request and reply exchanges. Most public
 * methods get a fresh request document from newRequest, append one command element under its
 * repository-request root, and pass it to the subclass's sendXML. Most replies are read the same
 * way: the first child of the reply root is the expected result element, an error element, or
 * anything else, which is reported as an unexpected response. Error elements become
 * FileNotFoundException or FileAlreadyExistsException when their type attribute names that case,
 * and RepositoryClientException otherwise. Inventory replies are rebuilt into RepositoryFolder
 * trees whose files point at a shared list of reference files, and the many deploy and delete
 * overloads funnel into doDeploy and doDelete.
 */
package com.torvelia.robosuite.api.java.repository.engine;

import com.torvelia.robosuite.api.java.repository.construct.AdditionalInfo;
import com.torvelia.robosuite.api.java.repository.construct.Attribute;
import com.torvelia.robosuite.api.java.repository.construct.AttributeType;
import com.torvelia.robosuite.api.java.repository.construct.Cluster;
import com.torvelia.robosuite.api.java.repository.construct.InputAttribute;
import com.torvelia.robosuite.api.java.repository.construct.InputObject;
import com.torvelia.robosuite.api.java.repository.construct.Project;
import com.torvelia.robosuite.api.java.repository.construct.RepositoryDateFormat;
import com.torvelia.robosuite.api.java.repository.construct.RepositoryFile;
import com.torvelia.robosuite.api.java.repository.construct.RepositoryFolder;
import com.torvelia.robosuite.api.java.repository.construct.RoboServer;
import com.torvelia.robosuite.api.java.repository.construct.Robot;
import com.torvelia.robosuite.api.java.repository.construct.RobotSignature;
import com.torvelia.robosuite.api.java.repository.construct.Type;
import com.torvelia.robosuite.api.java.repository.engine.messages.GetRobotsByTag;
import com.torvelia.robosuite.api.java.repository.engine.messages.RobotListResponse;
import com.torvelia.robosuite.api.java.repository.io.xml.RepositoryDTD;
import com.torvelia.robosuite.api.java.rql.construct.EmbeddedFileBasedRobotLibrary;
import com.torvelia.robosuite.api.java.util.Base64Decoder;
import com.torvelia.robosuite.api.java.util.Base64Encoder;
import com.torvelia.robosuite.api.java.util.DOMUtil;
import com.torvelia.robosuite.api.java.util.XMLParserException;

import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import org.apache.commons.codec.digest.DigestUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This is the default implementation of a repository client.
 * Requests are built as XML documents and sent through
 * {@link #sendXML(Document)}, which subclasses implement.
 */
public abstract class AbstractRepositoryClient implements RepositoryClient
{

    /**
     * The class declares no fields, so a subclass only has to supply sendXML; the constructor is
     * protected because the class is abstract.
     */
    protected AbstractRepositoryClient()
    {}

    /**
     * Sends an empty get-projects command and turns each child of the project-list reply into a
     * Project built from that child's text. An empty project-list gives a zero-length array, not
     * null.
     */
    @Override
    public Project[] getProjects()
            throws RepositoryClientException
    {
        try
        {
            Document request = this.newRequest();
            // newRequest creates repository-request as the document root, so the first element
            // with that tag is the root itself.
            Element requestRoot = (Element) request.getElementsByTagName("repository-request").item(0);
            requestRoot.appendChild(request.createElement("get-projects"));
            Document response = this.sendXML(request);

            Element responseRoot = response.getDocumentElement();
            // Only the first child of the reply root is read, and it is cast straight to Element;
            // a text node in that position would raise a ClassCastException, which the catch-all
            // below wraps.
            Element responseContent = (Element) responseRoot.getFirstChild();
            String responseName = responseContent.getTagName();
            List<Project> projects = new ArrayList<Project>();
            if ("project-list".equals(responseName))
            {
                // Every child of project-list is cast to Element, so the list must hold elements
                // only and no whitespace text between them.
                for (Node projectName = responseContent.getFirstChild(); projectName != null; projectName = projectName
                        .getNextSibling())
                    projects.add(new Project(DOMUtil.content((Element) projectName)));
            }
            else if ("error".equals(responseName))
                throw new RepositoryClientException(DOMUtil.content(responseContent));
            else
                throw new RepositoryClientException("Unexpected response: " + responseName);

            return projects.toArray(new Project[projects.size()]);
        }
        catch (RepositoryClientException e)
        {
            // Rethrown as is, so the catch-all below does not wrap an exception that already
            // carries the server's message.
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure, such as an XML parser error or a ClassCastException from an
            // unexpected node, is wrapped so that this method only throws
            // RepositoryClientException.
            throw new RepositoryClientException(e);
        }
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public Project[] getProjectsByUser(String userName,
                                       String role)
            throws RepositoryClientException
    {
        // Same exchange as getProjects, except that the get-projects-by-user command carries
        // user-name and role child elements whose text holds the two arguments.
        try
        {
            Document request = this.newRequest();
            Element requestRoot = (Element) request.getElementsByTagName("repository-request").item(0);
            Element getProjectsByUser = request.createElement("get-projects-by-user");
            requestRoot.appendChild(getProjectsByUser);

            Element userNameElement = request.createElement("user-name");
            getProjectsByUser.appendChild(userNameElement);
            userNameElement.appendChild(request.createTextNode(userName));

            Element roleElement = request.createElement("role");
            getProjectsByUser.appendChild(roleElement);
            roleElement.appendChild(request.createTextNode(role));

            Document response = this.sendXML(request);

            Element responseRoot = response.getDocumentElement();
            Element responseContent = (Element) responseRoot.getFirstChild();
            String responseName = responseContent.getTagName();
            List<Project> projects = new ArrayList<Project>();
            // The reply is parsed exactly as in getProjects: one Project per child of
            // project-list, built from that child's text.
            if ("project-list".equals(responseName))
            {
                for (Node projectName = responseContent.getFirstChild(); projectName != null; projectName = projectName.getNextSibling())
                {
                    projects.add(new Project(DOMUtil.content((Element) projectName)));
                }
            }
            else if ("error".equals(responseName))
            {
                throw new RepositoryClientException(DOMUtil.content(responseContent));
            }
            else
            {
                throw new RepositoryClientException("Unexpected response: " + responseName);
            }

            return projects.toArray(new Project[projects.size()]);
        }
        catch (RepositoryClientException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RepositoryClientException(e);
        }

    }

    @Override
    public Robot[] getRobotsInProject(String projectName)
            throws RepositoryClientException
    {
        // Only this method and getRobotsByTag parse a robot-list, and both pass the whole reply
        // document, not just the list element, to RobotListResponse.read.
        try
        {
            Document request = this.newRequest();
            Element requestRoot = (Element) request.getElementsByTagName("repository-request").item(0);
            Element getRobotsInProject = request.createElement("get-robots-in-project");
            requestRoot.appendChild(getRobotsInProject);

            Element projectNameElement = request.createElement("project-name");
            getRobotsInProject.appendChild(projectNameElement);
            projectNameElement.appendChild(request.createTextNode(projectName));

            Document response = this.sendXML(request);

            Element responseRoot = response.getDocumentElement();
            Element responseContent = (Element) responseRoot.getFirstChild();
            String responseName = responseContent.getTagName();
            if ("robot-list".equals(responseName))
            {
                Collection<Robot> robots = new RobotListResponse().read(response);
                return robots.toArray(new Robot[robots.size()]);
            }
            // Reached only when the reply is not a robot-list, because that branch returns.
            if ("error".equals(responseName))
                throw new RepositoryClientException(DOMUtil.content(responseContent));
            else
                throw new RepositoryClientException("Unexpected response: " + responseName);

        }
        catch (RepositoryClientException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RepositoryClientException(e);
        }
    }

    /**
     * Gets the current date from the repository.
     * 
     * @return A {@link Date}.
     * @throws RepositoryClientException
     */
    @Override
    public Date getCurrentDate()
            throws RepositoryClientException
    {
        // Unlike the methods above, this one has no catch-all: only the ParseException from the
        // date text is converted, and a runtime failure while reading the reply, such as a
        // ClassCastException, propagates unwrapped.
        Document request = this.newRequest();
        Element requestRoot = (Element) request.getElementsByTagName("repository-request").item(0);
        requestRoot.appendChild(request.createElement("get-current-date"));

        Document response = this.sendXML(request);

        Element responseRoot = response.getDocumentElement();
        Element responseContent = (Element) responseRoot.getFirstChild();
        String responseName = responseContent.getTagName();
        if ("current-date".equals(responseName))
        {
            try
            {
                // responseRoot.getFirstChild() is the same node as responseContent; its whole text
                // is parsed with the repository date format, and text in any other layout raises
                // ParseException.
                Date currentMcDate = RepositoryDateFormat.getDateFormat().parse(
                        responseRoot.getFirstChild().getTextContent());
                return currentMcDate;
            }
            catch (ParseException e)
            {
                throw new RepositoryClientException(e);
            }
        }
        else if ("error".equals(responseName))
        {
            throw new RepositoryClientException(DOMUtil.content(responseContent));
        }
        else
        {
            throw new RepositoryClientException("Unexpected response: " + responseName);
        }

    }

    /**
     * @param bytes
     *            byte array
     * @return String - checksum
     */
    public final String computeChecksum(byte[] bytes)
    {
        // Returns the SHA-1 digest of the bytes as 40 lowercase hexadecimal characters; an empty
        // array still yields a 40-character digest. The method is final, so subclasses cannot
        // change how this checksum is computed.
        return DigestUtils.shaHex(bytes);
    }

    /**
     * Sends the caller's full description of the file: project, name with extension, type, folder
     * path, last-modified time and author, and checksum. The Base64 file-bytes in the reply are
     * decoded and then returned, or, when is-mismatch is true, handed over inside a
     * FileMismatchWarningException.
     */
    @Override
    public byte[] getBytes(RepositoryFile file)
            throws FileMismatchWarningException,
            FileNotFoundException,
            RepositoryClientException
    {
        try
        {
            Document request = this.newRequest();
            Element requestRoot = (Element) request.getElementsByTagName("repository-request").item(0);
            Element requestElement = request.createElement("get-bytes");

            Element requestFileElement = request.createElement("repository-file-request");

            Element projectNameElement = request.createElement("project-name");
            projectNameElement.appendChild(request.createTextNode(file.getProjectName()));
            requestFileElement.appendChild(projectNameElement);

            Element fileNameElement = request.createElement("name");
            // Name and extension are joined with no separator added, so any dot must already be
            // part of getExtension().
            fileNameElement.appendChild(request.createTextNode(file.getName() + file.getExtension()));
            requestFileElement.appendChild(fileNameElement);

            Element fileTypeElement = request.createElement("type");
            fileTypeElement.appendChild(request.createTextNode(file.getType().toString()));
            requestFileElement.appendChild(fileTypeElement);

            Element filePathElement = request.createElement("path");
            filePathElement.appendChild(request.createTextNode(file.getFolder().getPath()));
            requestFileElement.appendChild(filePathElement);

            Element fileLastModifiedElement = request.createElement("last-modified");
            // The time is written with the same repository date format that this class uses to
            // parse dates from replies.
            fileLastModifiedElement.appendChild(request.createTextNode(RepositoryDateFormat.getDateFormat().format(
                    file.getLastModified())));
            requestFileElement.appendChild(fileLastModifiedElement);

            Element fileLastModifiedByElement = request.createElement("last-modified-by");
            fileLastModifiedByElement.appendChild(request.createTextNode(file.getLastModifiedBy()));
            requestFileElement.appendChild(fileLastModifiedByElement);

            Element fileChecksumElement = request.createElement("checksum");
            fileChecksumElement.appendChild(request.createTextNode(file.getChecksum()));
            requestFileElement.appendChild(fileChecksumElement);

            requestElement.appendChild(requestFileElement);
            requestRoot.appendChild(requestElement);
            Document response = this.sendXML(request);

            Element responseRoot = response.getDocumentElement();
            Element responseContent = (Element) responseRoot.getFirstChild();
            String responseName = responseContent.getTagName();
            if ("file-content".equals(responseName))
            {
                // A missing file-bytes element defaults to the empty string, which is then decoded
                // like any other Base64 text.
                String bytesString = DOMUtil.childElementContent(responseContent, "file-bytes", "");
                byte[] fileBytes = Base64Decoder.decode(bytesString);
                // A missing is-mismatch element counts as false, so the decoded bytes are returned
                // normally.
                boolean filesMismatched = DOMUtil.childElementContentAsBoolean(responseContent, "is-mismatch", false);
                if (filesMismatched)
                    throw new FileMismatchWarningException(fileBytes, "File " + file.getName()
                            + " was updated on the server.");
                else
                    return fileBytes;
            }
            else if ("error".equals(responseName))
            {
                // handleRepositoryError always throws, so the following return is never reached;
                // it is there only to satisfy the compiler.
                handleRepositoryError(responseContent);
                return null;
            }
            else
                throw new RepositoryClientException("Unexpected response: " + responseName);
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is an IOException and would otherwise be caught by the
            // Exception handler below and lose its type; the same holds for the two rethrows that
            // follow.
            throw e;
        }
        catch (FileMismatchWarningException e)
        {
            throw e; // don't convert exception
        }
        catch (RepositoryClientException e)
        {
            throw e; // don't convert exception
        }
        catch (Exception e)
        {
            throw new RepositoryClientException(e);
        }
    }

    /**
     * Gets the slim project inventory top level cascade.
     * 
     * @param projectName
     * @return A {@link RepositoryFolder} containing: the contents of this folder
     *         and its sub folders.
     * @throw {@link FileNotFoundException}
     * @throws RepositoryClientException
     */
    public RepositoryFolder getSlimProjectInventory(String projectName)
            throws FileNotFoundException,
            RepositoryClientException
    {
        // Requests the inventory with slim="true" on the get-project-inventory element. The reply
        // is parsed by exactly the same code as the full inventory.
        return this.getProjectInventory(projectName, true);
    }

    @Override
    public RepositoryFolder getProjectInventory(String projectName)
            throws FileNotFoundException,
            RepositoryClientException
    {
        // Full inventory: the same request sent with slim="false".
        return this.getProjectInventory(projectName, false);
    }

    /**
     * Gets all the files from a project.
     * 
     * @param projectName
     * @return A {@link RepositoryFolder}.
     * @throw {@link FileNotFoundException}
     * @throws RepositoryClientException
     */
    private RepositoryFolder getProjectInventory(String projectName, boolean slim)
            throws FileNotFoundException,
            RepositoryClientException
    {
        // Blank names are refused before any XML is built. For example, "   " trims to length 0
        // and is rejected.
        if (projectName == null || projectName.trim().length() == 0)
            throw new RepositoryClientException("Invalid project name.");

        try
        {
            Document request = this.newRequest();
            Element requestRoot = (Element) request.getElementsByTagName("repository-request").item(0);
            Element requestElement = request.createElement("get-project-inventory");
            // String.valueOf turns the flag into the attribute text "true" or "false".
            requestElement.setAttribute("slim", String.valueOf(slim));

            // build request XML
            Element projectNameElement = request.createElement("project-name");
            projectNameElement.appendChild(request.createTextNode(projectName));
            requestElement.appendChild(projectNameElement);
            requestRoot.appendChild(requestElement);

            Document response = this.sendXML(request);

            Element responseRoot = response.getDocumentElement();
            Element responseContent = (Element) responseRoot.getFirstChild();
            String responseName = responseContent.getTagName();
            if ("repository-folder".equals(responseName))
            {
                // References are read first because constructFolderFromNode needs them to resolve
                // each file's dependencies while it builds the tree.
                List<RepositoryFile> references = getReferences(DOMUtil.childElement(responseContent,
                        "references"), projectName);
                // A null parent marks this folder as the root, which is the only folder that
                // stores the references list.
                return constructFolderFromNode(responseContent, projectName, (RepositoryFolder) null, references);
            }
            else if ("error".equals(responseName))
            {
                // handleRepositoryError never returns normally; its RepositoryFolder return type
                // lets this branch be written as a return.
                return handleRepositoryError(responseContent);
            }
            else
            {
                throw new RepositoryClientException("Unexpected response: " + responseName);
            }

        }
        catch (FileNotFoundException e)
        {
            throw e;
        }
        catch (RepositoryClientException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RepositoryClientException(e);
        }
    }

    private List<RepositoryFile> getReferences(Element responseContent,
                                               String projectName)
            throws ParseException
    {
        // Turns every repository-file child of the references element into a reference
        // RepositoryFile, in document order. A references element with no such children gives an
        // empty list.
        List<RepositoryFile> result = new ArrayList<RepositoryFile>();
        Collection<Element> references = DOMUtil.childElements(responseContent, "repository-file");
        for (Element reference : references)
        {
            result.add(constructReferenceFromNode(projectName, reference));
        }
        return result;
    }

    /**
     * Constructs reference file from node
     * 
     * @param projectName
     * @param node
     * @return New reference
     * @throws ParseException
     */
    private RepositoryFile constructReferenceFromNode(String projectName,
                                                      Element node)
            throws ParseException
    {
        // References are built with no folder and with null dependencies, unlike files in the
        // tree, which get their parent folder and a possibly empty dependency list.
        String name = DOMUtil.childElementContent(node, "name");
        // The type text is upper-cased with Locale.ROOT before valueOf, so "robot" maps to ROBOT
        // whatever the default locale is; in a Turkish locale a plain toUpperCase turns "i" into a
        // dotted capital I. Text that matches no constant throws IllegalArgumentException.
        RepositoryFile.Type type = RepositoryFile.Type.valueOf(DOMUtil.childElementContent(node, "type").toUpperCase(Locale.ROOT));
        // An unparsable date raises ParseException, which the catch-all of the calling inventory
        // method wraps.
        Date lastModified = RepositoryDateFormat.getDateFormat().parse(
                DOMUtil.childElementContent(node, "last-modified"));
        String lastModifiedBy = DOMUtil.childElementContent(node, "last-modified-by");
        String checksum = DOMUtil.childElementContent(node, "checksum");
        return new RepositoryFile(projectName, null, name, type, lastModified, lastModifiedBy, checksum, null);
    }

    /**
     * Constructs a project inventory from document root node.
     * 
     * @param node
     * @param projectName
     * @param parent
     * @param references
     * @return A {@link RepositoryFolder} containing project contents
     * @throws ParseException
     */
    private RepositoryFolder constructFolderFromNode(Node node,
                                                     String projectName,
                                                     RepositoryFolder parent,
                                                     List<RepositoryFile> references)
            throws ParseException
    {
        // The folder node's children are read by position: child 0 holds the path text, child 1
        // the subfolder list and child 2 the file list. The reply must keep exactly this order,
        // with no whitespace text nodes between them.
        String path = node.getFirstChild().getTextContent();
        Node folderNode = node.getChildNodes().item(1);
        Node fileNode = node.getChildNodes().item(2);

        // The folder is created before its children so that files and subfolders can name it as
        // their parent.
        RepositoryFolder folder = new RepositoryFolder(projectName, parent, path);

        // add references - only for main folder
        if (parent == null)
        {
            // Only the root stores the references; subfolders receive the same list only so that
            // their files can resolve dependencies.
            folder.getReferences().addAll(references);
        }

        // add files
        NodeList fileList = fileNode.getChildNodes();
        // Files are added before subfolders, and each file is built with this folder as its
        // parent.
        for (int i = 0; i < fileList.getLength(); i++)
            folder.addFile(this.constructFileFromNode(fileList.item(i), folder, references));

        // add subfolders
        NodeList subFolders = folderNode.getChildNodes();
        for (int i = 0; i < subFolders.getLength(); i++)
        {
            // The recursion is as deep as the folder nesting in the reply, and every level passes
            // the same projectName and references list down.
            folder.addSubFolder(this.constructFolderFromNode(subFolders.item(i), projectName, folder, references));
        }

        return folder;
    }

    /**
     * Constructs a files an its dependencies from document element node.
     * 
     * @param node
     * @param parent
     * @param references
     * @return New {@link RepositoryFile}
     * @throws ParseException
     */
    private RepositoryFile constructFileFromNode(Node node,
                                                 RepositoryFolder parent,
                                                 List<RepositoryFile> references)
            throws ParseException
    {
        // Reads the same five fields as a reference, then resolves each entry under dependencies
        // to one of the references by name and type.
        String name = DOMUtil.childElementContent(node, "name");
        RepositoryFile.Type type = RepositoryFile.Type.valueOf(DOMUtil.childElementContent(node, "type").toUpperCase(Locale.ROOT));
        Date lastModified = RepositoryDateFormat.getDateFormat().parse(
                DOMUtil.childElementContent(node, "last-modified"));
        String lastModifiedBy = DOMUtil.childElementContent(node, "last-modified-by");
        String checksum = DOMUtil.childElementContent(node, "checksum");

        // add dependencies
        List<RepositoryFile> fileDependencies = new ArrayList<RepositoryFile>();
        // childElements lists the element children of the dependencies element; a file with no
        // dependency entries ends up with an empty list.
        List<Element> dependenciesNode = DOMUtil.childElements(DOMUtil.childElement(node, "dependencies"));
        for (Element elem : dependenciesNode)
        {
            // match reference
            String dependencyName = DOMUtil.childElementContent(elem, "name");
            RepositoryFile.Type dependencyType = RepositoryFile.Type.valueOf(DOMUtil.childElementContent(elem, "type")
                    .toUpperCase(Locale.ROOT));
            // A dependency that matches no reference is left out, so the resulting list can be
            // shorter than the dependencies listed in the reply.
            RepositoryFile reference = findReference(references, dependencyName, dependencyType);
            if (reference != null)
            {
                fileDependencies.add(reference);
            }

        }
        // The project name comes from the parent folder, which was built with the projectName
        // passed to the inventory call.
        return new RepositoryFile(parent.getProjectName(), parent, name, type, lastModified, lastModifiedBy, checksum,
                fileDependencies);
    }

    /**
     * Finds the reference with the given name and type.
     * 
     * @param references
     *            - all the references associated with a folder.
     * @param name
     * @param type
     * @return A {@link RepositoryFile}, or null if none matches
     */
    private RepositoryFile findReference(List<RepositoryFile> references,
                                         String name,
                                         Enum<?> type)
    {
        // Linear scan that returns the first reference with an equal name and the same type
        // constant; the type is compared by identity, which is exact for enum constants. With two
        // matching references, the earlier one in the list wins.
        for (RepositoryFile reference : references)
        {
            // compare name and type
            if (reference.getName().equals(name) && reference.getType() == type)
            {
                return reference;
            }
        }

        return null;
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public RepositoryFolder getFolderInventory(String projectName,
                                               String folderPath)
            throws FileNotFoundException,
            RepositoryClientException
    {
        // Both the project name and the folder path must be non-blank after trimming, and both are
        // checked before any request is built.
        if (projectName == null || projectName.trim().length() == 0)
        {
            throw new RepositoryClientException("Invalid project name.");
        }

        if (folderPath == null || folderPath.trim().length() == 0)
        {
            throw new RepositoryClientException("Invalid folder path.");
        }

        try
        {
            Document request = newRequest();
            Element requestRoot = (Element) request.getElementsByTagName("repository-request").item(0);
            Element requestElement = request.createElement("get-folder-inventory");

            // build request XML
            Element projectNameElement = request.createElement("project-name");
            projectNameElement.appendChild(request.createTextNode(projectName));
            requestElement.appendChild(projectNameElement);

            Element folderPathElement = request.createElement("path");
            folderPathElement.appendChild(request.createTextNode(folderPath));
            requestElement.appendChild(folderPathElement);

            requestRoot.appendChild(requestElement);

            // The reply has the same repository-folder shape as a project inventory, so the same
            // reference and tree builders are reused. The returned folder becomes the root of the
            // built tree and is the one that stores the references.
            Document response = sendXML(request);

            Element responseRoot = response.getDocumentElement();
            Element responseContent = (Element) responseRoot.getFirstChild();
            String responseName = responseContent.getTagName();
            if ("repository-folder".equals(responseName))
            {
                List<RepositoryFile> references = getReferences(DOMUtil.childElement(responseContent,
                        "references"), projectName);
                return constructFolderFromNode(responseContent, projectName, (RepositoryFolder) null, references);
            }
            else if ("error".equals(responseName))
            {
                return handleRepositoryError(responseContent);
            }
            else
            {
                throw new RepositoryClientException("Unexpected response: " + responseName);
            }

        }
        catch (FileNotFoundException e)
        {
            throw e;
        }
        catch (RepositoryClientException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RepositoryClientException(e);
        }
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public RepositoryFolder getFileInventory(String projectName,
                                             String folderPath,
                                             String fileName,
                                             RepositoryFile.Type fileType)
            throws FileNotFoundException,
            RepositoryClientException
    {
        // Only the project and file names are checked here. folderPath is sent as given, and a
        // null fileType fails at toString inside the try, where the catch-all wraps it as a
        // RepositoryClientException.
        if (projectName == null || projectName.trim().length() == 0)
        {
            throw new RepositoryClientException("Invalid project name.");
        }

        if (fileName == null || fileName.trim().length() == 0)
        {
            throw new RepositoryClientException("Invalid file name.");
        }

        try
        {
            Document request = newRequest();
            Element requestRoot = (Element) request.getElementsByTagName("repository-request").item(0);
            Element requestElement = request.createElement("get-file-inventory");

            // build request XML
            Element projectNameElement = request.createElement("project-name");
            projectNameElement.appendChild(request.createTextNode(projectName));
            requestElement.appendChild(projectNameElement);

            Element folderPathElement = request.createElement("path");
            folderPathElement.appendChild(request.createTextNode(folderPath));
            requestElement.appendChild(folderPathElement);

            Element fileNameElement = request.createElement("name");
            fileNameElement.appendChild(request.createTextNode(fileName));
            requestElement.appendChild(fileNameElement);

            Element fileTypeElement = request.createElement("type");
            fileTypeElement.appendChild(request.createTextNode(fileType.toString()));
            requestElement.appendChild(fileTypeElement);

            requestRoot.appendChild(requestElement);

            Document response = sendXML(request);

            Element responseRoot = response.getDocumentElement();
            Element responseContent = (Element) responseRoot.getFirstChild();
            String responseName = responseContent.getTagName();
            // Even for a single file the reply is a repository-folder, so the result is a folder
            // tree rather than a RepositoryFile.
            if ("repository-folder".equals(responseName))
            {
                List<RepositoryFile> references = getReferences(DOMUtil.childElement(responseContent,
                        "references"), projectName);
                return constructFolderFromNode(responseContent, projectName, (RepositoryFolder) null, references);
            }
            else if ("error".equals(responseName))
            {
                return handleRepositoryError(responseContent);
            }
            else
            {
                throw new RepositoryClientException("Unexpected response: " + responseName);
            }

        }
        catch (FileNotFoundException e)
        {
            throw e;
        }
        catch (RepositoryClientException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RepositoryClientException(e);
        }
    }

    /**
     * Handles the repository error applicable to FileNotFound and invalidRequest.
     * 
     * @param responseContent
     * @throws FileNotFoundException
     * @throws RepositoryClientException
     */
    private RepositoryFolder handleRepositoryError(Element responseContent)
            throws FileNotFoundException,
            RepositoryClientException
    {
        // Always throws. An error whose type attribute is exactly file-not-found becomes
        // FileNotFoundException; any other error, including one with no type attribute, becomes
        // RepositoryClientException. Both carry the error element's text as their message.
        if (responseContent.hasAttribute("type")
                && responseContent.getAttribute("type").contentEquals("file-not-found"))
        {
            throw new FileNotFoundException(DOMUtil.content(responseContent));
        }
        else
        {
            throw new RepositoryClientException(DOMUtil.content(responseContent));
        }
    }

    @Override
    public RobotSignature getRobotSignature(String projectName,
                                            String robotName)
            throws RepositoryClientException
    {
        // Both names must be non-blank after trimming, so for example a robot name of " " is
        // refused with "Illegal robot name".
        if (projectName == null || "".equals(projectName.trim()))
            throw new RepositoryClientException("Illegal project name");
        if (robotName == null || "".equals(robotName.trim()))
            throw new RepositoryClientException("Illegal robot name");

        try
        {
            Document request = this.newRequest();
            Element requestRoot = (Element) request.getElementsByTagName("repository-request").item(0);
            Element getRobotSignature = request.createElement("get-robot-signature");
            requestRoot.appendChild(getRobotSignature);

            Element projectNameElement = request.createElement("project-name");
            getRobotSignature.appendChild(projectNameElement);
            projectNameElement.appendChild(request.createTextNode(projectName));

            Element robotNameElement = request.createElement("robot-name");
            getRobotSignature.appendChild(robotNameElement);
            robotNameElement.appendChild(request.createTextNode(robotName));

            Document response = this.sendXML(request);
            Element responseRoot = response.getDocumentElement();
            // The robot-signature element holds an input-object-list, an optional
            // returned-type-list and stored-type-list, and robot-name, version and last-modified
            // children, all combined into one RobotSignature.
            Element robotSignature = (Element) responseRoot.getFirstChild();
            String responseName = robotSignature.getTagName();
            if ("robot-signature".equals(responseName))
            {
                // Unlike the two type lists below, this list is used without a presence check.
                Element inputObjectsElement = DOMUtil.childElement(robotSignature, "input-object-list");
                List<InputObject> inputObjects = new ArrayList<InputObject>();
                for (Node inputObjectElement = inputObjectsElement.getFirstChild(); inputObjectElement != null; inputObjectElement = inputObjectElement
                        .getNextSibling())
                {
                    List<InputAttribute> attributes = new ArrayList<InputAttribute>();
                    for (Node attributeNode = DOMUtil.childElement(inputObjectElement, "input-attribute-list").getFirstChild(); attributeNode != null; attributeNode = attributeNode
                            .getNextSibling())
                    {
                        // The required flag is true only when the attribute exists with the exact
                        // value "true"; "TRUE" or a missing attribute gives false.
                        Node requiredAttribute = attributeNode.getAttributes().getNamedItem("required");
                        attributes.add(new InputAttribute(DOMUtil.childElementContent(attributeNode, "attribute-name"),
                                AttributeType.parseAttributeType(DOMUtil.childElementContent(attributeNode,
                                        "attribute-type")), (requiredAttribute != null && "true"
                                        .equals(((Attr) requiredAttribute).getValue()))));
                    }
                    // Each input object pairs its variable-name and type-name with the attributes
                    // collected above, kept in reply order.
                    inputObjects.add(new InputObject(DOMUtil.childElementContent(inputObjectElement, "variable-name"),
                            DOMUtil.childElementContent(inputObjectElement, "type-name"), attributes
                                    .toArray(new InputAttribute[attributes.size()])));
                }

                Element returnedTypesElement = DOMUtil.childElement(robotSignature, "returned-type-list");
                List<Type> returnedTypes = new ArrayList<Type>();
                // A missing returned-type-list leaves the list empty, so the signature gets a
                // zero-length array rather than null.
                if (returnedTypesElement != null)
                {
                    for (Node returnedTypeElement = returnedTypesElement.getFirstChild(); returnedTypeElement != null; returnedTypeElement = returnedTypeElement
                            .getNextSibling())
                    {
                        List<Attribute> attributes = new ArrayList<Attribute>();
                        for (Node attributeNode = DOMUtil.childElement(returnedTypeElement, "returned-attribute-list")
                                .getFirstChild(); attributeNode != null; attributeNode = attributeNode.getNextSibling())
                        {
                            Node requiredAttribute = attributeNode.getAttributes().getNamedItem("required");
                            // Returned attributes use the same case-sensitive "true" test for
                            // required as input attributes.
                            attributes.add(new Attribute(
                                    DOMUtil.childElementContent(attributeNode, "attribute-name"),
                                    AttributeType.parseAttributeType(DOMUtil.childElementContent(attributeNode,
                                            "attribute-type")), (requiredAttribute != null && "true"
                                            .equals(((Attr) requiredAttribute).getValue()))));
                        }
                        returnedTypes.add(new Type(DOMUtil.childElementContent(returnedTypeElement, "type-name"),
                                attributes.toArray(new Attribute[attributes.size()])));
                    }
                }

                Element storedTypesElement = DOMUtil.childElement(robotSignature, "stored-type-list");
                List<Type> storedTypes = new ArrayList<Type>();
                // Stored types are parsed exactly like returned types, but from stored-type-list
                // and stored-attribute-list, and a missing list likewise gives an empty array.
                if (storedTypesElement != null)
                {
                    for (Node storedTypeElement = storedTypesElement.getFirstChild(); storedTypeElement != null; storedTypeElement = storedTypeElement
                            .getNextSibling())
                    {
                        List<Attribute> attributes = new ArrayList<Attribute>();
                        for (Node attributeNode = DOMUtil.childElement(storedTypeElement, "stored-attribute-list")
                                .getFirstChild(); attributeNode != null; attributeNode = attributeNode.getNextSibling())
                        {
                            Node requiredAttribute = attributeNode.getAttributes().getNamedItem("required");
                            attributes.add(new Attribute(
                                    DOMUtil.childElementContent(attributeNode, "attribute-name"),
                                    AttributeType.parseAttributeType(DOMUtil.childElementContent(attributeNode,
                                            "attribute-type")), (requiredAttribute != null && "true"
                                            .equals(((Attr) requiredAttribute).getValue()))));
                        }
                        storedTypes.add(new Type(DOMUtil.childElementContent(storedTypeElement, "type-name"),
                                attributes.toArray(new Attribute[attributes.size()])));
                    }
                }

                // The last-modified text is parsed with this format inside the return statement,
                // so a ParseException there is wrapped by the catch-all.
                DateFormat dateFormat = RepositoryDateFormat.getDateFormat();

                return new RobotSignature(DOMUtil.childElementContent(robotSignature, "robot-name"),
                        DOMUtil.childElementContent(robotSignature, "version"), dateFormat.parse(DOMUtil
                                .childElementContent(robotSignature, "last-modified")), inputObjects
                                .toArray(new InputObject[inputObjects.size()]), returnedTypes.toArray(new Type[returnedTypes
                                .size()]), storedTypes.toArray(new Type[storedTypes.size()]));
            }
            // Reached only when the reply was not a robot-signature, because that branch returns.
            if ("error".equals(responseName))
                throw new RepositoryClientException(DOMUtil.content(robotSignature));
            throw new RepositoryClientException("Unexpected response: " + responseName);
        }
        catch (RepositoryClientException e)
        {
            throw e; // don't convert exception
        }
        catch (Exception e)
        {
            throw new RepositoryClientException(e);
        }
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public void updateFile(RepositoryFile file,
                           byte[] bytes)
            throws FileNotFoundException,
            RepositoryClientException
    {
        // Delegates with null additional info, so no comment attribute is written on update-file.
        updateFile(file, bytes, null);
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public void updateFile(RepositoryFile file,
                           byte[] bytes,
                           AdditionalInfo additionalInfo)
            throws FileNotFoundException,
            RepositoryClientException
    {
        // A null file is refused before any request is built.
        if (file == null)
        {
            throw new RepositoryClientException("File can not be null.");
        }

        try
        {
            Document request = newRequest();
            Element requestRoot = (Element) request.getElementsByTagName("repository-request").item(0);
            Element requestElement = request.createElement("update-file");

            Element requestFileElement = request.createElement("repository-file-request");

            Element projectNameElement = request.createElement("project-name");
            projectNameElement.appendChild(request.createTextNode(file.getProjectName()));
            requestFileElement.appendChild(projectNameElement);

            Element fileNameElement = request.createElement("name");
            fileNameElement.appendChild(request.createTextNode(file.getName() + file.getExtension()));
            requestFileElement.appendChild(fileNameElement);

            Element fileTypeElement = request.createElement("type");
            fileTypeElement.appendChild(request.createTextNode(file.getType().toString()));
            requestFileElement.appendChild(fileTypeElement);

            Element filePathElement = request.createElement("path");
            filePathElement.appendChild(request.createTextNode(file.getFolder().getPath()));
            requestFileElement.appendChild(filePathElement);

            Element fileLastModifiedElement = request.createElement("last-modified");
            fileLastModifiedElement.appendChild(request.createTextNode(RepositoryDateFormat.getDateFormat().format(
                    file.getLastModified())));
            requestFileElement.appendChild(fileLastModifiedElement);

            Element fileLastModifiedByElement = request.createElement("last-modified-by");
            fileLastModifiedByElement.appendChild(request.createTextNode(file.getLastModifiedBy()));
            requestFileElement.appendChild(fileLastModifiedByElement);

            Element fileChecksumElement = request.createElement("checksum");
            fileChecksumElement.appendChild(request.createTextNode(file.getChecksum()));
            requestFileElement.appendChild(fileChecksumElement);

            Element fileBytesElement = request.createElement("file-bytes");
            // The file content travels Base64-encoded inside a CDATA section. The Base64 alphabet
            // has no ']' or '>' characters, so the encoded text cannot close the section early.
            fileBytesElement.appendChild(request.createCDATASection(Base64Encoder.encode(bytes)));

            requestElement.appendChild(requestFileElement);
            requestElement.appendChild(fileBytesElement);
            // The comment from additionalInfo becomes an attribute of update-file itself, beside
            // its repository-file-request and file-bytes children.
            addAdditionalInfo(requestElement, additionalInfo);

            requestRoot.appendChild(requestElement);

            Document response = sendXML(request);

            Element responseRoot = response.getDocumentElement();
            Element responseContent = (Element) responseRoot.getFirstChild();
            String responseName = responseContent.getTagName();
            // Only update-successful counts as success. An error reply goes to
            // handleRepositoryError, which always throws, and any other reply is reported as
            // unexpected.
            if (!"update-successful".equals(responseName))
            {
                if ("error".equals(responseName))
                {
                    handleRepositoryError(responseContent);
                }
                else
                {
                    throw new RepositoryClientException("Unexpected response: " + responseName);
                }
            }

        }
        catch (FileNotFoundException e)
        {
            throw e;
        }
        catch (RepositoryClientException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RepositoryClientException(e);
        }

    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public void deployRobot(String projectName,
                            String robotName,
                            byte[] robotBytes,
                            boolean failIfExists)
            throws FileAlreadyExistsException,
            RepositoryClientException
    {
        // Each deploy overload only picks the file type string handed to doDeploy: robot, type,
        // snippet, resource, connector or library.
        this.doDeploy(projectName, robotName, robotBytes, failIfExists, "robot", null);
    }

    @Override
    public void deployRobot(String projectName,
                            String robotName,
                            byte[] robotBytes,
                            boolean failIfExists,
                            AdditionalInfo additionalInfo)
            throws FileAlreadyExistsException,
            RepositoryClientException
    {
        // The overloads that take additionalInfo differ only in passing it through; it ends up as
        // a comment attribute on the upload-file element.
        this.doDeploy(projectName, robotName, robotBytes, failIfExists, "robot", additionalInfo);
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public void deployType(String projectName,
                           String typeName,
                           byte[] typeBytes,
                           boolean failIfExists)
            throws FileAlreadyExistsException,
            RepositoryClientException
    {
        // Same upload-file request as deployRobot, with the file type set to "type".
        this.doDeploy(projectName, typeName, typeBytes, failIfExists, "type", null);
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public void deployType(String projectName,
                           String typeName,
                           byte[] typeBytes,
                           boolean failIfExists,
                           AdditionalInfo additionalInfo)
            throws FileAlreadyExistsException,
            RepositoryClientException
    {
        this.doDeploy(projectName, typeName, typeBytes, failIfExists, "type", additionalInfo);
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public void deploySnippet(String projectName,
                              String name,
                              byte[] snippetBytes,
                              boolean failIfExists)
            throws FileAlreadyExistsException,
            RepositoryClientException
    {
        // Same upload-file request, with the file type set to "snippet".
        this.doDeploy(projectName, name, snippetBytes, failIfExists, "snippet", null);
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public void deploySnippet(String projectName,
                              String name,
                              byte[] snippetBytes,
                              boolean failIfExists,
                              AdditionalInfo additionalInfo)
            throws FileAlreadyExistsException,
            RepositoryClientException
    {
        this.doDeploy(projectName, name, snippetBytes, failIfExists, "snippet", additionalInfo);
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public void deployResource(String projectName,
                               String resourceName,
                               byte[] resourceBytes,
                               boolean failIfExists)
            throws FileAlreadyExistsException,
            RepositoryClientException
    {
        // Same upload-file request, with the file type set to "resource".
        this.doDeploy(projectName, resourceName, resourceBytes, failIfExists, "resource", null);
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public void deployResource(String projectName,
                               String resourceName,
                               byte[] resourceBytes,
                               boolean failIfExists,
                               AdditionalInfo additionalInfo)
            throws FileAlreadyExistsException,
            RepositoryClientException
    {
        this.doDeploy(projectName, resourceName, resourceBytes, failIfExists, "resource", additionalInfo);
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public void deployConnector(String projectName,
                                String connectorName,
                                byte[] connectorBytes,
                                boolean failIfExists)
            throws FileAlreadyExistsException,
            RepositoryClientException
    {
        // Same upload-file request, with the file type set to "connector".
        this.doDeploy(projectName, connectorName, connectorBytes, failIfExists, "connector", null);
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public void deployConnector(String projectName,
                                String connectorName,
                                byte[] connectorBytes,
                                boolean failIfExists,
                                AdditionalInfo additionalInfo)
            throws FileAlreadyExistsException,
            RepositoryClientException
    {
        this.doDeploy(projectName, connectorName, connectorBytes, failIfExists, "connector", additionalInfo);
    }

    @Override
    public void deployLibrary(String projectName,
                              EmbeddedFileBasedRobotLibrary library,
                              boolean failIfExists)
            throws FileAlreadyExistsException,
            RepositoryClientException
    {
        // A library is uploaded under the fixed file name "NA", which passes the non-blank and
        // backslash checks in getUploadElement; its content comes from library.toByteArray().
        doDeploy(projectName, "NA", library.toByteArray(), failIfExists, "library", null);
    }

    @Override
    public void deployLibrary(String projectName,
                              EmbeddedFileBasedRobotLibrary library,
                              boolean failIfExists,
                              AdditionalInfo additionalInfo)
            throws FileAlreadyExistsException,
            RepositoryClientException
    {
        doDeploy(projectName, "NA", library.toByteArray(), failIfExists, "library", additionalInfo);
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public void deleteRobot(String projectName,
                            String robotName,
                            boolean silent)
            throws FileNotFoundException,
            RepositoryClientException
    {
        // Each delete overload passes its file type string to doDelete. The four-argument doDelete
        // forwards with null additional info.
        this.doDelete(projectName, robotName, silent, "robot");
    }

    @Override
    public void deleteRobot(String projectName,
                            String robotName,
                            boolean silent,
                            AdditionalInfo additionalInfo)
            throws FileNotFoundException,
            RepositoryClientException
    {
        this.doDelete(projectName, robotName, silent, additionalInfo, "robot");
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public void deleteType(String projectName,
                           String typeName,
                           boolean silent)
            throws FileNotFoundException,
            RepositoryClientException
    {
        this.doDelete(projectName, typeName, silent, "type");
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public void deleteType(String projectName,
                           String typeName,
                           boolean silent,
                           AdditionalInfo additionalInfo)
            throws FileNotFoundException,
            RepositoryClientException
    {
        this.doDelete(projectName, typeName, silent, additionalInfo, "type");
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public void deleteSnippet(String projectName,
                              String snippetName,
                              boolean silent)
            throws FileNotFoundException,
            RepositoryClientException
    {
        this.doDelete(projectName, snippetName, silent, "snippet");
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public void deleteSnippet(String projectName,
                              String snippetName,
                              boolean silent,
                              AdditionalInfo additionalInfo)
            throws FileNotFoundException,
            RepositoryClientException
    {
        this.doDelete(projectName, snippetName, silent, additionalInfo, "snippet");
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public void deleteResource(String projectName,
                               String resourceName,
                               boolean silent)
            throws FileNotFoundException,
            RepositoryClientException
    {
        this.doDelete(projectName, resourceName, silent, "resource");
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public void deleteResource(String projectName,
                               String resourceName,
                               boolean silent,
                               AdditionalInfo additionalInfo)
            throws FileNotFoundException,
            RepositoryClientException
    {
        this.doDelete(projectName, resourceName, silent, additionalInfo, "resource");
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public void deleteConnector(String projectName,
                                String connectorName,
                                boolean silent)
            throws FileNotFoundException,
            RepositoryClientException
    {
        // Passing null here has the same effect as the four-argument doDelete used by the other
        // overloads without additionalInfo.
        this.doDelete(projectName, connectorName, silent, null, "connector");
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public void deleteConnector(String projectName,
                                String connectorName,
                                boolean silent,
                                AdditionalInfo additionalInfo)
            throws FileNotFoundException,
            RepositoryClientException
    {
        this.doDelete(projectName, connectorName, silent, additionalInfo, "connector");
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public void deleteFile(RepositoryFile file)
            throws FileNotFoundException,
            RepositoryClientException
    {
        // Delegates with null additional info.
        deleteFile(file, null);
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public void deleteFile(RepositoryFile file,
                           AdditionalInfo additionalInfo)
            throws FileNotFoundException,
            RepositoryClientException
    {
        // There is no try block here, so exceptions from building or sending the request propagate
        // as thrown instead of being wrapped.
        if (file == null)
        {
            throw new RepositoryClientException("File can not be null.");
        }

        Document request = newRequest();
        Element requestRoot = (Element) request.getElementsByTagName("repository-request").item(0);
        Element requestElement = request.createElement("delete-repository-file");
        requestRoot.appendChild(requestElement);

        // The file is described by the same seven fields that getBytes, updateFile, moveFile and
        // renameRobot send.
        Element requestFileElement = request.createElement("repository-file-request");

        Element projectNameElement = request.createElement("project-name");
        projectNameElement.appendChild(request.createTextNode(file.getProjectName()));
        requestFileElement.appendChild(projectNameElement);

        Element fileNameElement = request.createElement("name");
        fileNameElement.appendChild(request.createTextNode(file.getName() + file.getExtension()));
        requestFileElement.appendChild(fileNameElement);

        Element fileTypeElement = request.createElement("type");
        fileTypeElement.appendChild(request.createTextNode(file.getType().toString()));
        requestFileElement.appendChild(fileTypeElement);

        Element filePathElement = request.createElement("path");
        filePathElement.appendChild(request.createTextNode(file.getFolder().getPath()));
        requestFileElement.appendChild(filePathElement);

        Element fileLastModifiedElement = request.createElement("last-modified");
        fileLastModifiedElement.appendChild(request.createTextNode(RepositoryDateFormat.getDateFormat().format(
                file.getLastModified())));
        requestFileElement.appendChild(fileLastModifiedElement);

        Element fileLastModifiedByElement = request.createElement("last-modified-by");
        fileLastModifiedByElement.appendChild(request.createTextNode(file.getLastModifiedBy()));
        requestFileElement.appendChild(fileLastModifiedByElement);

        Element fileChecksumElement = request.createElement("checksum");
        fileChecksumElement.appendChild(request.createTextNode(file.getChecksum()));
        requestFileElement.appendChild(fileChecksumElement);

        requestElement.appendChild(requestFileElement);
        addAdditionalInfo(requestElement, additionalInfo);
        requestRoot.appendChild(requestElement);

        Document response = sendXML(request);

        Element responseRoot = response.getDocumentElement();
        Element responseContent = (Element) responseRoot.getFirstChild();
        String responseName = responseContent.getTagName();
        // Any reply other than delete-successful is a failure. An error goes through
        // handleRepositoryError, and anything else is reported as unexpected.
        if (!"delete-successful".equals(responseName))
        {
            if ("error".equals(responseName))
            {
                handleRepositoryError(responseContent);
            }
            else
            {
                throw new RepositoryClientException("Unexpected response: " + responseName);
            }
        }
    }

    /**
     * Helper method for queuing delete commands.
     * 
     * @param projectName
     * @param fileName
     * @param silent
     * @param type
     * @throws FileNotFoundException
     * @throws RepositoryClientException
     */
    private void doDelete(String projectName,
                          String fileName,
                          boolean silent,
                          String type)
            throws FileNotFoundException,
            RepositoryClientException
    {
        // Convenience form without a comment attribute.
        doDelete(projectName, fileName, silent, null, type);
    }

    private void doDelete(String projectName,
                          String fileName,
                          boolean silent,
                          AdditionalInfo additionalInfo,
                          String type)
            throws FileNotFoundException,
            RepositoryClientException
    {
        Document request = this.newRequest();
        Element requestRoot = (Element) request.getElementsByTagName("repository-request").item(0);
        // getDeleteElement checks that project, file name and type are non-blank before building
        // the element, so invalid input fails before sendXML is called.
        Element deleteElement = getDeleteElement(request, projectName, fileName, silent, type);
        addAdditionalInfo(deleteElement, additionalInfo);
        requestRoot.appendChild(deleteElement);

        Document response = sendXML(request);

        Element responseRoot = response.getDocumentElement();
        Element result = (Element) responseRoot.getFirstChild();
        String responseName = result.getTagName();
        if (!"delete-successful".equals(responseName))
        {
            if ("error".equals(responseName))
            {
                // An error of type file-not-found surfaces as FileNotFoundException whatever the
                // silent flag was; that flag is only sent to the server as an attribute.
                handleRepositoryError(result);
            }
            else
            {
                throw new RepositoryClientException("Unexpected response: " + responseName);
            }
        }
    }

    @Override
    public void deleteFolder(String projectName,
                             String folderPath)
            throws FileNotFoundException,
            RepositoryClientException
    {
        // Delegates with null additional info.
        deleteFolder(projectName, folderPath, null);
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public void deleteFolder(String projectName,
                             String folderPath,
                             AdditionalInfo additionalInfo)
            throws FileNotFoundException,
            RepositoryClientException
    {
        if (projectName == null || "".equals(projectName.trim()))
            throw new RepositoryClientException("Illegal project name");
        // Only null is refused for the folder path, so an empty string is sent as is, unlike the
        // project name, which must be non-blank.
        if (folderPath == null) throw new RepositoryClientException("Illegal folder path");

        Document request = newRequest();
        Element requestRoot = (Element) request.getElementsByTagName("repository-request").item(0);
        Element deleteElement = request.createElement("delete-folder");
        requestRoot.appendChild(deleteElement);

        // build request XML
        Element projectNameElement = request.createElement("project-name");
        projectNameElement.appendChild(request.createTextNode(projectName));
        deleteElement.appendChild(projectNameElement);

        Element pathElement = request.createElement("path");
        pathElement.appendChild(request.createTextNode(folderPath));
        deleteElement.appendChild(pathElement);

        // The comment attribute goes on delete-folder, alongside its project-name and path
        // children.
        addAdditionalInfo(deleteElement, additionalInfo);

        Document response = sendXML(request);

        Element responseRoot = response.getDocumentElement();
        Element result = (Element) responseRoot.getFirstChild();
        String responseName = result.getTagName();
        if (!"delete-successful".equals(responseName))
        {
            if ("error".equals(responseName))
            {
                handleRepositoryError(result);
            }
            else
            {
                throw new RepositoryClientException("Unexpected response: " + responseName);
            }
        }
    }

    @Override
    public Cluster[] getRoboServerClusters()
            throws RepositoryClientException
    {
        // The no-argument form always sends online-roboserver="true".
        return getRoboServerClusters(true);
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public Cluster[] getRoboServerClusters(boolean onlineRoboServer)
            throws RepositoryClientException
    {
        try
        {
            Document request = this.newRequest();
            Element requestRoot = (Element) request.getElementsByTagName("repository-request").item(0);
            Element getClustersEle = request.createElement("get-clusters");
            // The boolean becomes the attribute text "true" or "false".
            getClustersEle.setAttribute("online-roboserver", String.valueOf(onlineRoboServer));
            requestRoot.appendChild(getClustersEle);

            Document response = this.sendXML(request);

            Element responseRoot = response.getDocumentElement();
            Element responseContent = (Element) responseRoot.getFirstChild();
            String responseName = responseContent.getTagName();
            List<Cluster> clusters = new ArrayList<Cluster>();
            if ("clusters".equals(responseName))
            {
                // Each cluster element holds one child element per RoboServer. Every node at both
                // levels is cast to Element, so the reply must contain no text nodes between them.
                for (Node clusterNode = responseContent.getFirstChild(); clusterNode != null; clusterNode = clusterNode
                        .getNextSibling())
                {
                    List<RoboServer> servers = new ArrayList<RoboServer>();
                    for (Node serverNode = clusterNode.getFirstChild(); serverNode != null; serverNode = serverNode
                            .getNextSibling())
                    {
                        Element elm = (Element) serverNode;
                        String host = elm.getAttribute("host");
                        // getAttribute returns "" when the attribute is absent, so a missing or
                        // non-numeric port makes Integer.parseInt throw NumberFormatException,
                        // which the catch-all wraps.
                        int port = Integer.parseInt(elm.getAttribute("port"));
                        servers.add(new RoboServer(host, port));
                    }
                    Element elm = (Element) clusterNode;
                    String name = elm.getAttribute("name");
                    // ssl is compared ignoring case, so "TRUE" and "true" both turn it on, while a
                    // missing attribute gives false.
                    boolean ssl = "true".equalsIgnoreCase(elm.getAttribute("ssl"));
                    clusters.add(new Cluster(name, servers.toArray(new RoboServer[servers.size()]), ssl));
                }
            }
            else if ("error".equals(responseName))
            {
                throw new RepositoryClientException(DOMUtil.content(responseContent));
            }
            else
            {
                throw new RepositoryClientException("Unexpected response: " + responseName);
            }

            // An empty clusters element yields a zero-length array.
            return clusters.toArray(new Cluster[clusters.size()]);
        }
        catch (RepositoryClientException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RepositoryClientException(e);
        }

    }

    @Override
    public Cluster addRoboServer(String clusterName,
                                 int portNumber,
                                 String host)
            throws RepositoryClientException
    {
        // Delegates with disallowDocumentationRequest set to false.
        return addRoboServer(clusterName, portNumber, host, false);
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public Cluster addRoboServer(String clusterName,
                                 int portNumber,
                                 String host,
                                 boolean disallowDocumentationRequest)
            throws RepositoryClientException
    {
        try
        {
            // The checks run inside the try, but the RepositoryClientException they throw is
            // rethrown unchanged by the first catch.
            if (clusterName == null || "".equals(clusterName.trim()))
                throw new RepositoryClientException("Illegal cluster name.");
            if (host == null || "".equals(host.trim())) throw new RepositoryClientException("Illegal host name.");
            // Ports from 0 to 65535 inclusive pass. For example, 65536 or -1 is rejected before
            // any request is built.
            if (portNumber < 0 || portNumber > 65535)
                throw new RepositoryClientException("Port must be in range [0-65535]");
            Document request = this.newRequest();
            Element requestRoot = (Element) request.getElementsByTagName("repository-request").item(0);
            Element requestElement = request.createElement("add-roboserver");

            Element clusterElement = request.createElement("cluster");
            clusterElement.setAttribute("name", clusterName);
            requestElement.appendChild(clusterElement);

            Element roboServerElement = request.createElement("roboserver");
            roboServerElement.setAttribute("host", host);
            roboServerElement.setAttribute("port", String.valueOf(portNumber));
            // The flag is written as the text "true" or "false" on the roboserver element.
            roboServerElement.setAttribute("disallow-documentation-request", String
                    .valueOf(disallowDocumentationRequest));
            requestElement.appendChild(roboServerElement);

            requestRoot.appendChild(requestElement);

            Document response = this.sendXML(request);

            Element responseRoot = response.getDocumentElement();
            Element responseContent = (Element) responseRoot.getFirstChild();
            String responseName = responseContent.getTagName();
            // The reply is a single cluster element, parsed like one entry of
            // getRoboServerClusters: servers from its child elements, name and ssl from its
            // attributes.
            if ("cluster".equals(responseName))
            {
                List<RoboServer> servers = new ArrayList<RoboServer>();
                for (Node serverNode = responseContent.getFirstChild(); serverNode != null; serverNode = serverNode
                        .getNextSibling())
                {
                    Element elm = (Element) serverNode;
                    String hostName = elm.getAttribute("host");
                    int port = Integer.parseInt(elm.getAttribute("port"));
                    servers.add(new RoboServer(hostName, port));
                }
                String name = responseContent.getAttribute("name");
                boolean ssl = "true".equalsIgnoreCase(responseContent.getAttribute("ssl"));
                return new Cluster(name, servers.toArray(new RoboServer[servers.size()]), ssl);
            }
            if ("error".equals(responseName))
                throw new RepositoryClientException(DOMUtil.content(responseContent));
            else
                throw new RepositoryClientException("Unexpected response: " + responseName);
        }
        catch (RepositoryClientException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RepositoryClientException(e);
        }
    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public void deleteRoboServer(String clusterName,
                                 RoboServer roboServer)
            throws RepositoryClientException
    {
        // The cluster name is checked before the server, so with a blank name and a null server
        // the cluster-name error is the one thrown.
        if (clusterName != null && !"".equals(clusterName.trim()))
        {
            if (roboServer != null)
            {
                Document request = this.newRequest();
                Element requestRoot = (Element) request.getElementsByTagName("repository-request").item(0);
                Element requestElement = request.createElement("delete-roboserver");

                Element clusterElement = request.createElement("cluster");
                clusterElement.setAttribute("name", clusterName);
                requestElement.appendChild(clusterElement);

                Element roboServerElement = request.createElement("roboserver");
                roboServerElement.setAttribute("host", roboServer.getHost());
                roboServerElement.setAttribute("port", String.valueOf(roboServer.getPort()));
                requestElement.appendChild(roboServerElement);

                requestRoot.appendChild(requestElement);

                Document response = this.sendXML(request);

                Element responseRoot = response.getDocumentElement();
                Element responseContent = (Element) responseRoot.getFirstChild();
                String responseName = responseContent.getTagName();
                // Errors here always become RepositoryClientException; the error's type attribute
                // is not consulted.
                if ("delete-successful".equals(responseName))
                    return;
                else if ("error".equals(responseName))
                    throw new RepositoryClientException(DOMUtil.content(responseContent));
                else
                    throw new RepositoryClientException("Unexpected response: " + responseName);
            }
            else
                throw new RepositoryClientException("Roboserver cannot be null.");
        }
        else
            throw new RepositoryClientException("Illegal cluster name.");
    }

    /**
     * Helper method for queuing deploy commands.
     * 
     * @param projectName
     * @param fileName
     * @param bytes
     * @param failIfExists
     * @param fileType
     * @param additionalInfo
     * @throws FileAlreadyExistsException
     * @throws RepositoryClientException
     */
    protected void doDeploy(String projectName,
                            String fileName,
                            byte[] bytes,
                            boolean failIfExists,
                            String fileType,
                            AdditionalInfo additionalInfo)
            throws FileAlreadyExistsException,
            RepositoryClientException
    {
        // Builds one upload-file element, sends it, and lets checkResponseStatus translate an
        // error reply. Validation happens in getUploadElement, before anything is sent. Being
        // protected, it can also be called from subclasses.
        Document request = this.newRequest();
        Element requestRoot = (Element) request.getElementsByTagName("repository-request").item(0);
        Element uploadFileElement = getUploadElement(
                request, projectName, fileName, failIfExists, fileType, additionalInfo, bytes);
        requestRoot.appendChild(uploadFileElement);

        Document response = this.sendXML(request);
        // Any reply whose first element is not error counts as success; the name of the success
        // element is not checked.
        checkResponseStatus(response);
    }

    /**
     * Static method for transferring status of a response to exceptions.
     * 
     * @param response
     * @throws FileAlreadyExistsException
     * @throws RepositoryClientException
     */
    private static void checkResponseStatus(Document response)
            throws FileAlreadyExistsException,
            RepositoryClientException
    {
        // getAttribute gives "" for a missing type attribute, which falls through to the generic
        // exception; only file-already-exists gets its own exception type.
        Element result = (Element) response.getDocumentElement().getFirstChild();
        if ("error".equals(result.getTagName()))
        {
            String type = result.getAttribute("type");
            if ("file-already-exists".equals(type))
            {
                throw new FileAlreadyExistsException(DOMUtil.content(result));
            }
            else
            {
                throw new RepositoryClientException(DOMUtil.content(result));
            }
        }
    }

    /**
     * Sends the document content and returns the response.
     * 
     * @param doc
     * @return A {@link Document}.
     * @throws RepositoryClientException
     */
    protected abstract Document sendXML(Document doc)
            throws RepositoryClientException;

    /**
     * @return A repository request {@link Document} used for subsequent client
     *         requests.
     * @throws XMLParserException
     */
    public static Document newRequest()
            throws XMLParserException
    {
        // Creates an empty document whose root, repository-request, is bound to the public and
        // system identifiers of the latest repository DTD. Callers then fetch that root by tag
        // name and append their command. Because it is static and public, request documents can
        // also be built without a client instance.
        Document doc = DOMUtil.newDocument(RepositoryDTD.getLatest().getPublicID(), RepositoryDTD.getLatest()
                .getSystemID(), "repository-request");
        return doc;
    }

    /**
     * Moves the file from the source project to the destination folder
     * 
     * @param sourceFile
     *            - source file to move
     * @param destFolderPath
     *            - path to the destination folder
     * @throws FileAlreadyExistsException
     * @throws FileNotFoundException
     * @throws RepositoryClientException
     */
    @Override
    public void moveFile(RepositoryFile sourceFile,
                         String destFolderPath)
            throws FileAlreadyExistsException,
            FileNotFoundException,
            RepositoryClientException
    {
        // Delegates with null additional info.
        moveFile(sourceFile, destFolderPath, null);
    }

    public void moveFile(RepositoryFile sourceFile,
                         String destFolderPath,
                         AdditionalInfo additionalInfo)
            throws FileAlreadyExistsException,
            FileNotFoundException,
            RepositoryClientException
    {
        if (sourceFile == null)
        {
            throw new RepositoryClientException("Source file can't be null.");
        }

        // Only null is refused for the destination path, so an empty string is sent as is.
        if (destFolderPath == null)
        {
            throw new RepositoryClientException("Illegal destination folder path.");
        }

        Document request = this.newRequest();
        Element requestRoot = (Element) request.getElementsByTagName("repository-request").item(0);
        Element requestElement = request.createElement("move-file");

        Element requestFileElement = request.createElement("repository-file-request");

        Element projectNameElement = request.createElement("project-name");
        projectNameElement.appendChild(request.createTextNode(sourceFile.getProjectName()));
        requestFileElement.appendChild(projectNameElement);

        Element fileNameElement = request.createElement("name");
        fileNameElement.appendChild(request.createTextNode(sourceFile.getName() + sourceFile.getExtension()));
        requestFileElement.appendChild(fileNameElement);

        Element fileTypeElement = request.createElement("type");
        fileTypeElement.appendChild(request.createTextNode(sourceFile.getType().toString()));
        requestFileElement.appendChild(fileTypeElement);

        Element filePathElement = request.createElement("path");
        filePathElement.appendChild(request.createTextNode(sourceFile.getFolder().getPath()));
        requestFileElement.appendChild(filePathElement);

        Element fileLastModifiedElement = request.createElement("last-modified");
        fileLastModifiedElement.appendChild(request.createTextNode(RepositoryDateFormat.getDateFormat().format(
                sourceFile.getLastModified())));
        requestFileElement.appendChild(fileLastModifiedElement);

        Element fileLastModifiedByElement = request.createElement("last-modified-by");
        fileLastModifiedByElement.appendChild(request.createTextNode(sourceFile.getLastModifiedBy()));
        requestFileElement.appendChild(fileLastModifiedByElement);

        Element fileChecksumElement = request.createElement("checksum");
        fileChecksumElement.appendChild(request.createTextNode(sourceFile.getChecksum()));
        requestFileElement.appendChild(fileChecksumElement);

        // move-file ends up with two path elements: the one inside repository-file-request names
        // the source folder, and this one, a direct child of move-file, names the destination.
        Element folderPathElement = request.createElement("path");
        folderPathElement.appendChild(request.createTextNode(destFolderPath));

        requestElement.appendChild(requestFileElement);
        requestElement.appendChild(folderPathElement);
        requestRoot.appendChild(requestElement);

        // Adding the comment after move-file has been attached to the root still changes the
        // request, because the same node is referenced.
        addAdditionalInfo(requestElement, additionalInfo);

        Document response = sendXML(request);

        Element result = (Element) response.getDocumentElement().getFirstChild();
        // Only an error reply is acted on: file-already-exists and file-not-found map to their own
        // exceptions, and any other type to RepositoryClientException. Every other reply counts as
        // success.
        if ("error".equals(result.getTagName()))
        {
            String type = result.getAttribute("type");
            if ("file-already-exists".equals(type))
            {
                throw new FileAlreadyExistsException(DOMUtil.content(result));
            }
            else if ("file-not-found".equals(type))
            {
                throw new FileNotFoundException(DOMUtil.content(result));
            }
            else
            {
                throw new RepositoryClientException(DOMUtil.content(result));
            }
        }
    }

    /**
     * Renames the robot.
     * 
     * @param robotFile
     *            - source robot to rename
     * @param newName
     *            - new name of robot
     * @throws FileAlreadyExistsException
     * @throws FileNotFoundException
     * @throws RepositoryClientException
     */
    @Override
    public void renameRobot(RepositoryFile robotFile,
                            String newName)
            throws FileAlreadyExistsException,
            FileNotFoundException,
            RepositoryClientException
    {
        // Delegates with null additional info.
        renameRobot(robotFile, newName, null);
    }

    public void renameRobot(RepositoryFile robotFile,
                            String newName,
                            AdditionalInfo additionalInfo)
            throws FileAlreadyExistsException,
            FileNotFoundException,
            RepositoryClientException
    {
        if (robotFile == null)
        {
            throw new RepositoryClientException("Robot file can't be null.");
        }

        // getType() must return exactly the ROBOT constant; any other file type is refused before
        // a request is built.
        if (!robotFile.getType().equals(RepositoryFile.Type.ROBOT))
        {
            throw new RepositoryClientException("Rename can only apply to repository file with type 'ROBOT'.");
        }

        // Only null and the exact empty string are refused. The name is not trimmed, so a blank
        // name such as " " is sent.
        if (newName == null || "".equals(newName))
        {
            throw new RepositoryClientException("Illegal new name.");
        }

        Document request = this.newRequest();
        Element requestRoot = (Element) request.getElementsByTagName("repository-request").item(0);
        Element requestElement = request.createElement("rename-robot");

        Element requestFileElement = request.createElement("repository-file-request");

        Element projectNameElement = request.createElement("project-name");
        projectNameElement.appendChild(request.createTextNode(robotFile.getProjectName()));
        requestFileElement.appendChild(projectNameElement);

        Element fileNameElement = request.createElement("name");
        fileNameElement.appendChild(request.createTextNode(robotFile.getName() + robotFile.getExtension()));
        requestFileElement.appendChild(fileNameElement);

        Element fileTypeElement = request.createElement("type");
        fileTypeElement.appendChild(request.createTextNode(robotFile.getType().toString()));
        requestFileElement.appendChild(fileTypeElement);

        Element filePathElement = request.createElement("path");
        filePathElement.appendChild(request.createTextNode(robotFile.getFolder().getPath()));
        requestFileElement.appendChild(filePathElement);

        Element fileLastModifiedElement = request.createElement("last-modified");
        fileLastModifiedElement.appendChild(request.createTextNode(RepositoryDateFormat.getDateFormat().format(
                robotFile.getLastModified())));
        requestFileElement.appendChild(fileLastModifiedElement);

        Element fileLastModifiedByElement = request.createElement("last-modified-by");
        fileLastModifiedByElement.appendChild(request.createTextNode(robotFile.getLastModifiedBy()));
        requestFileElement.appendChild(fileLastModifiedByElement);

        Element fileChecksumElement = request.createElement("checksum");
        fileChecksumElement.appendChild(request.createTextNode(robotFile.getChecksum()));
        requestFileElement.appendChild(fileChecksumElement);

        // The new name goes into a file-name element beside repository-file-request, which still
        // carries the robot's current name and extension.
        Element newNameElement = request.createElement("file-name");
        newNameElement.appendChild(request.createTextNode(newName));

        requestElement.appendChild(requestFileElement);
        requestElement.appendChild(newNameElement);
        addAdditionalInfo(requestElement, additionalInfo);

        requestRoot.appendChild(requestElement);

        Document response = sendXML(request);

        Element result = (Element) response.getDocumentElement().getFirstChild();
        // Error handling matches moveFile: the two named error types get their own exceptions, and
        // any non-error reply counts as success.
        if ("error".equals(result.getTagName()))
        {
            String type = result.getAttribute("type");
            if ("file-already-exists".equals(type))
            {
                throw new FileAlreadyExistsException(DOMUtil.content(result));
            }
            else if ("file-not-found".equals(type))
            {
                throw new FileNotFoundException(DOMUtil.content(result));
            }
            else
            {
                throw new RepositoryClientException(DOMUtil.content(result));
            }
        }

    }

    /**
     * @inheritDoc
     * 
     */
    @Override
    public Collection<Robot> getRobotsByTag(String projectName,
                                            String tags)
            throws RepositoryClientException
    {
        // build data model to send to handler
        GetRobotsByTag.Data data = new GetRobotsByTag.Data();
        // The request is built by GetRobotsByTag.create from this Data object instead of by
        // newRequest, and the tags string is passed to setTag unchanged.
        data.setProjectName(projectName);
        data.setTag(tags);

        // send request
        Document response = sendXML(new GetRobotsByTag().create(data));

        // There is no catch-all here, so a runtime failure while reading the reply is not wrapped.
        Element responseRoot = response.getDocumentElement();
        Element responseContent = (Element) responseRoot.getFirstChild();
        String responseName = responseContent.getTagName();
        if ("robot-list".equals(responseName))
        {
            // if result okay, construct robots from response
            return new RobotListResponse().read(response);
        }
        else if ("error".equals(responseName))
        {
            throw new RepositoryClientException(DOMUtil.content(responseContent));
        }
        else
        {
            throw new RepositoryClientException("Unexpected response: " + responseName);
        }
    }

    /**
     * Create upload elements element
     * 
     * @param request
     * @param projectName
     * @param fileName
     * @param failIfExists
     * @param fileType
     * @param additionalInfo
     * @param bytes
     * @return The upload-file element
     * @throws RepositoryClientException
     */
    private static Element getUploadElement(Document request,
                                            String projectName,
                                            String fileName,
                                            boolean failIfExists,
                                            String fileType,
                                            AdditionalInfo additionalInfo,
                                            byte[] bytes)
            throws RepositoryClientException
    {
        // All three values must be non-blank after trimming, and the first failing check decides
        // the message.
        checkNotEmpty(projectName, "Illegal project name");
        checkNotEmpty(fileName, "Illegal file name");
        checkNotEmpty(fileType, "Illegal file type");

        // Backslashes are refused in the file name; forward slashes are not checked.
        if (fileName.contains("\\"))
        {
            throw new RepositoryClientException("File name can not contain backslash");
        }

        Element element = request.createElement("upload-file");
        element.setAttribute("project-name", projectName);
        element.setAttribute("file-name", fileName);
        element.setAttribute("file-type", fileType);
        // Request options travel as attributes of upload-file, while the Base64 payload in a CDATA
        // section is its only child.
        element.setAttribute("fail-if-exists", failIfExists ? "true" : "false");
        addAdditionalInfo(element, additionalInfo);
        Text text = request.createCDATASection(Base64Encoder.encode(bytes));
        element.appendChild(text);
        return element;
    }

    private static void addAdditionalInfo(Element element,
                                          AdditionalInfo additionalInfo)
    {
        if (additionalInfo != null)
        {
            // Only the comment is taken from AdditionalInfo; a null info leaves the element
            // without a comment attribute.
            element.setAttribute("comment", additionalInfo.getComment());
        }
    }

    /**
     * Create delete element.
     */
    private static Element getDeleteElement(Document request,
                                            String projectName,
                                            String fileName,
                                            boolean silent,
                                            String fileType)
            throws RepositoryClientException
    {

        checkNotEmpty(projectName, "Illegal project name");
        checkNotEmpty(fileName, "Illegal file name");
        checkNotEmpty(fileType, "Illegal file type");

        // Unlike upload-file, delete-file keeps the type and silent flag as attributes but puts
        // the project and file names in child elements.
        Element deleteElement = request.createElement("delete-file");
        deleteElement.setAttribute("file-type", fileType);
        deleteElement.setAttribute("silent", (silent ? "true" : "false"));

        Element projectNameElement = request.createElement("project-name");
        deleteElement.appendChild(projectNameElement);
        projectNameElement.appendChild(request.createTextNode(projectName));

        Element robotNameElement = request.createElement("file-name");
        deleteElement.appendChild(robotNameElement);
        robotNameElement.appendChild(request.createTextNode(fileName));

        return deleteElement;
    }

    private static void checkNotEmpty(String value,
                                      String errorMessage)
            throws RepositoryClientException
    {
        // Null, empty and whitespace-only strings fail. For example, "  " trims to "" and throws
        // with the given message.
        if (value == null || "".equals(value.trim()))
            throw new RepositoryClientException(errorMessage);
    }

    private static BiConsumer<String, String> addElementWithValue(Document request, Element parent)
    {
        // Each call of the returned consumer appends to parent a new element named by key, whose
        // only child is a text node holding value, so elements appear in call order.
        BiConsumer<String, String> result = (key, value) -> {
            Element element = request.createElement(key);
            Node textNode = request.createTextNode(value);

            parent.appendChild(element);
            element.appendChild(textNode);
        };
        return result;
    }

}
