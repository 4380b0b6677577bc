/*
 * Each POST is handled by doPost, which reads the user stored under BasicAuthFilter.USER_ATTRIBUTE
 * and hands the first child element of the request's root to answer while holding the
 * RepositoryState lock. Any RepositoryError thrown becomes an error response carrying its type,
 * and any other exception becomes one with no type. answer picks its reply by the operation's tag
 * name: a missing project, folder or file throws file-not-found, and a missing cluster throws an
 * error of no type. The reply is buffered so its length can be set, and a failure while writing it
 * ends in HTTP 500 instead.
 */
package stub.managementserver;

import static com.torvelia.robosuite.api.java.util.xmlbuilder.MessageDocumentBuilder.createResponse;
import static com.torvelia.robosuite.api.java.util.xmlbuilder.MessageDocumentBuilder.element;
import static com.torvelia.robosuite.api.java.util.xmlbuilder.MessageDocumentBuilder.elements;

import com.torvelia.robosuite.api.java.repository.construct.RepositoryDateFormat;
import com.torvelia.robosuite.api.java.repository.construct.RepositoryFile;
import com.torvelia.robosuite.api.java.repository.construct.RoboServer;
import com.torvelia.robosuite.api.java.repository.construct.Robot;
import com.torvelia.robosuite.api.java.repository.engine.messages.GetRobotsByTag;
import com.torvelia.robosuite.api.java.repository.engine.messages.RobotListResponse;
import com.torvelia.robosuite.api.java.repository.engine.messages.UpdateSuccessful;
import com.torvelia.robosuite.api.java.repository.io.xml.RepositoryMessageReader;
import com.torvelia.robosuite.api.java.repository.io.xml.RepositoryMessageUpgraderFactory;
import com.torvelia.robosuite.api.java.repository.io.xml.RepositoryMessageWriter;
import com.torvelia.robosuite.api.java.util.Base64Decoder;
import com.torvelia.robosuite.api.java.util.DOMUtil;
import com.torvelia.robosuite.api.java.util.xmlbuilder.ElementBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stub.managementserver.RepositoryState.StoredCluster;
import stub.managementserver.RepositoryState.StoredFile;
import stub.managementserver.RepositoryState.StoredProject;

/**
 * POST secure/RepositoryAPI of the management server stand-in: reads one repository-request with
 * the project's RepositoryMessageReader, answers its operation from {@link RepositoryState}, and
 * writes the repository-response with the project's RepositoryMessageWriter (downgraded to the
 * caller's DTD version).
 */
class RepositoryApiServlet extends HttpServlet {

    /** An answer of type error, with the type attribute the client maps to its exceptions. */
    static class RepositoryError extends Exception {
        final String type;

        RepositoryError(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    static final String FILE_NOT_FOUND = "file-not-found";
    static final String FILE_ALREADY_EXISTS = "file-already-exists";

    private final RepositoryState state;

    RepositoryApiServlet(RepositoryState state) {
        this.state = state;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String user = (String) req.getAttribute(BasicAuthFilter.USER_ATTRIBUTE);
        RepositoryMessageReader reader = new RepositoryMessageReader();
        Document response;
        try (InputStream in = req.getInputStream()) {
            Document request = reader.readDocument(in);
            Element operation = (Element) DOMUtil.childElements(request.getDocumentElement()).get(0);
            synchronized (state) {
                response = answer(operation, user);
            }
        } catch (RepositoryError e) {
            response = error(e.type, e.getMessage());
        } catch (Exception e) {
            response = error(null, e.toString());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // A request that could not be read has no upgrader: answer in the latest version.
            new RepositoryMessageWriter(reader.getUpgrader() != null ? reader.getUpgrader()
                    : new RepositoryMessageUpgraderFactory.NoopUpgrader()).writeTo(response, out);
        } catch (Exception e) {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
            return;
        }
        resp.setContentType("text/xml;charset=UTF-8");
        resp.setContentLength(out.size());
        out.writeTo(resp.getOutputStream());
    }

    private Document answer(Element op, String user) throws Exception {
        String name = op.getTagName();
        ManagementServerStandIn.log(user + ": " + name + describe(op));
        switch (name) {
        case "get-projects":
            return projectList(new ArrayList<>(state.projects.keySet()));
        case "get-projects-by-user": {
            String userName = text(op, "user-name");
            String role = text(op, "role");
            List<String> names = new ArrayList<>();
            for (StoredProject p : state.projects.values()) {
                Set<String> roles = p.members.get(userName);
                if (roles != null && roles.contains(role)) names.add(p.name);
            }
            return projectList(names);
        }
        case "get-robots-in-project":
            return robotList(project(text(op, "project-name")), null);
        case "get-robots-by-tag": {
            GetRobotsByTag.Data data = new GetRobotsByTag().read(op.getOwnerDocument());
            return robotList(project(data.getProjectName()), data.getTag());
        }
        case "get-current-date":
            return createResponse(element("current-date").text(format(new Date())));
        case "get-robot-signature":
            return robotSignature(project(text(op, "project-name")), text(op, "robot-name"));
        case "get-bytes": {
            Element fileRequest = DOMUtil.childElement(op, "repository-file-request");
            StoredFile file = file(fileRequest);
            boolean mismatch = !file.checksum.equals(text(fileRequest, "checksum"));
            return createResponse(element("file-content",
                    element("file-bytes").cdataSection(file.bytes),
                    element("is-mismatch").text(String.valueOf(mismatch))));
        }
        case "get-project-inventory": {
            StoredProject project = project(text(op, "project-name"));
            boolean slim = "true".equals(op.getAttribute("slim"));
            return inventory(folderElement(project, "", slim ? 1 : -1, null));
        }
        case "get-folder-inventory": {
            StoredProject project = project(text(op, "project-name"));
            return inventory(folderElement(project, folder(project, text(op, "path")), -1, null));
        }
        case "get-file-inventory": {
            StoredProject project = project(text(op, "project-name"));
            String folder = folder(project, text(op, "path"));
            RepositoryFile.Type type = RepositoryFile.Type.valueOf(text(op, "type").toUpperCase());
            String fileName = text(op, "name");
            StoredFile file = project.files.get(path(folder, fileName));
            if (file == null) file = project.files.get(path(folder, fileName + type.getExtension()));
            if (file == null || file.type != type)
                throw new RepositoryError(FILE_NOT_FOUND, "No " + type.getType() + " " + fileName + " in /" + folder);
            return inventory(folderElement(project, folder, 0, file));
        }
        case "upload-file":
            return upload(op, user);
        case "update-file": {
            StoredFile file = file(DOMUtil.childElement(op, "repository-file-request"));
            file.setBytes(Base64Decoder.decode(text(op, "file-bytes")), user);
            return new UpdateSuccessful().create(null);
        }
        case "move-file": {
            Element fileRequest = DOMUtil.childElement(op, "repository-file-request");
            StoredFile file = file(fileRequest);
            StoredProject project = project(text(fileRequest, "project-name"));
            String target = folder(project, text(op, "path"));
            StoredFile moved = new StoredFile(target, file.name, file.type);
            rewrite(project, file, moved, user);
            return new UpdateSuccessful().create(null);
        }
        case "rename-robot": {
            Element fileRequest = DOMUtil.childElement(op, "repository-file-request");
            StoredFile file = file(fileRequest);
            StoredProject project = project(text(fileRequest, "project-name"));
            String newName = text(op, "file-name");
            if (!newName.endsWith(file.type.getExtension())) newName += file.type.getExtension();
            rewrite(project, file, new StoredFile(file.folder, newName, file.type), user);
            return new UpdateSuccessful().create(null);
        }
        case "delete-file": {
            StoredProject project = project(text(op, "project-name"));
            String path = RepositoryState.normalize(text(op, "file-name"));
            StoredFile file = project.files.get(path);
            if (file == null || !file.type.getType().equals(op.getAttribute("file-type"))) {
                // silent: deleting what is not there is no error
                if ("true".equals(op.getAttribute("silent"))) return deleteSuccessful();
                throw new RepositoryError(FILE_NOT_FOUND, "No " + op.getAttribute("file-type") + " " + path
                        + " in project " + project.name);
            }
            project.files.remove(path);
            return deleteSuccessful();
        }
        case "delete-repository-file": {
            Element fileRequest = DOMUtil.childElement(op, "repository-file-request");
            StoredFile file = file(fileRequest);
            project(text(fileRequest, "project-name")).files.remove(file.path());
            return deleteSuccessful();
        }
        case "delete-folder": {
            StoredProject project = project(text(op, "project-name"));
            String folder = folder(project, text(op, "path"));
            if (folder.isEmpty()) throw new RepositoryError(null, "The top folder of a project cannot be deleted");
            project.folders.removeIf(p -> p.equals(folder) || p.startsWith(folder + "/"));
            project.files.values().removeIf(f -> f.folder.equals(folder) || f.folder.startsWith(folder + "/"));
            return deleteSuccessful();
        }
        case "get-clusters": {
            boolean onlineOnly = "true".equals(op.getAttribute("online-roboserver"));
            List<ElementBuilder> clusters = new ArrayList<>();
            for (StoredCluster c : state.clusters.values()) {
                List<RoboServer> servers = new ArrayList<>();
                for (RoboServer s : c.servers) if (!onlineOnly || isOnline(s)) servers.add(s);
                clusters.add(clusterElement(c, servers));
            }
            return createResponse(element("clusters", elements(clusters, c -> c)));
        }
        case "add-roboserver": {
            StoredCluster cluster = cluster(op);
            RoboServer server = roboServer(op);
            if (!cluster.servers.contains(server)) cluster.servers.add(server);
            return createResponse(clusterElement(cluster, cluster.servers));
        }
        case "delete-roboserver": {
            StoredCluster cluster = cluster(op);
            RoboServer server = roboServer(op);
            if (!cluster.servers.remove(server))
                throw new RepositoryError(null, "No robot server " + server.getHost() + ":" + server.getPort()
                        + " in cluster " + cluster.name);
            return deleteSuccessful();
        }
        default:
            throw new RepositoryError(null, "Unsupported operation: " + name);
        }
    }

    private Document upload(Element op, String user) throws Exception {
        String fileType = op.getAttribute("file-type");
        boolean failIfExists = "true".equals(op.getAttribute("fail-if-exists"));
        byte[] bytes = Base64Decoder.decode(DOMUtil.content(op, ""));
        if ("library".equals(fileType)) {
            String pluginId = op.getAttribute("project-name");
            if (failIfExists && state.libraries.containsKey(pluginId))
                throw new RepositoryError(FILE_ALREADY_EXISTS, "Library " + pluginId + " already exists");
            state.libraries.put(pluginId, bytes);
            return new UpdateSuccessful().create(null);
        }
        RepositoryFile.Type type = RepositoryFile.Type.getByType(fileType);
        if (type == null) throw new RepositoryError(null, "Unknown file type: " + fileType);
        StoredProject project = project(op.getAttribute("project-name"));
        String path = RepositoryState.normalize(op.getAttribute("file-name"));
        StoredFile file = project.files.get(path);
        if (file != null && failIfExists)
            throw new RepositoryError(FILE_ALREADY_EXISTS, "File " + path + " already exists in project " + project.name);
        if (file == null || file.type != type) {
            file = new StoredFile(RepositoryState.parentOf(path), RepositoryState.lastSegment(path), type);
            project.files.put(path, file);
            project.addFolder(file.folder);
        }
        file.setBytes(bytes, user);
        return new UpdateSuccessful().create(null);
    }

    /** Moves or renames: the file gets a new place, keeps its content and tags. */
    private void rewrite(StoredProject project, StoredFile from, StoredFile to, String user) throws RepositoryError {
        if (project.files.containsKey(to.path()))
            throw new RepositoryError(FILE_ALREADY_EXISTS, "File " + to.path() + " already exists in project " + project.name);
        to.tags.addAll(from.tags);
        to.version = from.version;
        to.setBytes(from.bytes, user);
        project.files.remove(from.path());
        project.files.put(to.path(), to);
    }

    // ---- lookups: each answers the error the client maps when the target is not there

    private StoredProject project(String name) throws RepositoryError {
        StoredProject project = state.projects.get(name);
        if (project == null) throw new RepositoryError(FILE_NOT_FOUND, "No project " + name);
        return project;
    }

    private static String folder(StoredProject project, String path) throws RepositoryError {
        String folder = RepositoryState.normalize(path);
        if (!project.folders.contains(folder))
            throw new RepositoryError(FILE_NOT_FOUND, "No folder /" + folder + " in project " + project.name);
        return folder;
    }

    /** The file a repository-file-request names (project-name, path, name, type). */
    private StoredFile file(Element fileRequest) throws RepositoryError {
        StoredProject project = project(text(fileRequest, "project-name"));
        String path = path(RepositoryState.normalize(text(fileRequest, "path")), text(fileRequest, "name"));
        StoredFile file = project.files.get(path);
        if (file == null || !file.type.name().equalsIgnoreCase(text(fileRequest, "type")))
            throw new RepositoryError(FILE_NOT_FOUND, "No file " + path + " in project " + project.name);
        return file;
    }

    private StoredCluster cluster(Element op) throws RepositoryError {
        String name = DOMUtil.childElement(op, "cluster").getAttribute("name");
        StoredCluster cluster = state.clusters.get(name);
        if (cluster == null) throw new RepositoryError(null, "No cluster " + name);
        return cluster;
    }

    private static RoboServer roboServer(Element op) {
        Element server = DOMUtil.childElement(op, "roboserver");
        return new RoboServer(server.getAttribute("host"), Integer.parseInt(server.getAttribute("port")));
    }

    /** A robot server is online when it takes a connection. */
    private static boolean isOnline(RoboServer server) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(server.getHost(), server.getPort()), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- answers

    private static Document projectList(List<String> names) {
        return createResponse(element("project-list", elements(names, n -> element("project-name").text(n))));
    }

    private static Document robotList(StoredProject project, String tag) throws Exception {
        List<Robot> robots = new ArrayList<>();
        for (StoredFile f : project.files.values())
            if (f.type == RepositoryFile.Type.ROBOT && (tag == null || f.tags.contains(tag)))
                robots.add(new Robot(f.path(), String.valueOf(f.version), f.lastModified, f.modifiedBy, f.checksum));
        return new RobotListResponse().create(robots);
    }

    private static Document robotSignature(StoredProject project, String robotName) throws RepositoryError {
        String path = RepositoryState.normalize(robotName);
        StoredFile robot = project.files.get(path);
        if (robot == null) robot = project.files.get(path + RepositoryFile.Type.ROBOT.getExtension());
        if (robot == null || robot.type != RepositoryFile.Type.ROBOT)
            throw new RepositoryError(FILE_NOT_FOUND, "No robot " + robotName + " in project " + project.name);
        // The stand-in does not read robot files, so the signature names no input or output types.
        return createResponse(element("robot-signature",
                element("robot-name").text(robot.path()),
                element("version").text(String.valueOf(robot.version)),
                element("last-modified").text(format(robot.lastModified)),
                element("input-object-list")));
    }

    private static Document inventory(ElementBuilder folder) {
        return createResponse(folder);
    }

    /**
     * A repository-folder element: path, sub folders, files, and (for the top folder of the answer)
     * references. depth limits how many levels of sub folders are listed (-1: all); only names the
     * one file to list.
     */
    private static ElementBuilder folderElement(StoredProject project, String folder, int depth, StoredFile only) {
        List<String> subFolders = depth == 0 ? new ArrayList<>() : project.subFoldersOf(folder);
        List<StoredFile> files = only != null ? java.util.Collections.singletonList(only) : project.filesIn(folder);
        return element("repository-folder",
                element("path").text("/" + folder),
                element("folders", elements(subFolders, f -> folderElement(project, f, depth - 1, null))),
                element("files", elements(files, RepositoryApiServlet::fileElement)),
                // the stand-in does not read files, so it knows of no dependencies between them
                element("references"));
    }

    private static ElementBuilder fileElement(StoredFile f) {
        // Robots, types, snippets... are listed without the extension their type adds back.
        String ext = f.type.getExtension();
        String name = !ext.isEmpty() && f.name.endsWith(ext) ? f.name.substring(0, f.name.length() - ext.length()) : f.name;
        return element("repository-file",
                element("name").text(name),
                element("type").text(f.type.getType()),
                element("last-modified").text(format(f.lastModified)),
                element("last-modified-by").text(f.modifiedBy),
                element("checksum").text(f.checksum),
                element("dependencies"));
    }

    private static ElementBuilder clusterElement(StoredCluster cluster, List<RoboServer> servers) {
        return element("cluster", elements(servers, s -> element("roboserver")
                .attr("host", s.getHost()).attr("port", String.valueOf(s.getPort()))))
                .attr("name", cluster.name).attr("ssl", String.valueOf(cluster.ssl));
    }

    private static Document deleteSuccessful() {
        return createResponse(element("delete-successful"));
    }

    static Document error(String type, String message) {
        return createResponse(element("error").attr("type", type).text(message));
    }

    // ---- helpers

    private static String text(Element parent, String tag) {
        return DOMUtil.childElementContent(parent, tag, "");
    }

    private static String path(String folder, String name) {
        return folder.isEmpty() ? name : folder + "/" + name;
    }

    private static String format(Date date) {
        return RepositoryDateFormat.getDateFormat().format(date);
    }

    /** The project and name/path an operation is about, for the log line. */
    private static String describe(Element op) {
        StringBuilder sb = new StringBuilder();
        for (String attr : new String[] {"project-name", "file-name", "file-type", "comment"})
            if (op.hasAttribute(attr)) sb.append(' ').append(attr).append('=').append(op.getAttribute(attr));
        Element fileRequest = DOMUtil.childElement(op, "repository-file-request");
        Element from = fileRequest != null ? fileRequest : op;
        for (String tag : new String[] {"project-name", "path", "name", "file-name", "robot-name"}) {
            Element child = DOMUtil.childElement(from, tag);
            if (child != null) sb.append(' ').append(tag).append('=').append(DOMUtil.content(child, ""));
        }
        return sb.toString();
    }
}
