/*
 * A PLAIN STAND-IN for the management server (the Management Console), the host program whose
 * repository the client library uses. It is not a rebuild of that server: it keeps projects,
 * folders, files, libraries and clusters of robot servers in memory (nothing is saved), asks for
 * one user's Basic credentials, and answers the repository operations that the project's
 * RepositoryClient sends, reading and writing the messages with the project's own repository
 * classes. Its task queue (api/mc/tasks/, {@link TaskQueueServlet}) takes the robots that the
 * project's QueuedRequest queues and runs none of them: each returns its input objects as values.
 * It is compiled with the tests and is not part of the library.
 *
 *   java -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
 *       stub.managementserver.ManagementServerStandIn <port> <user> <password>
 *
 * The repository URL is then http://localhost:<port>/ . Tests start it in-process with port 0.
 *
 * Rules (RepositoryApiServlet answers, RepositoryState keeps):
 * - It starts with the project "Default project" (the user holds the roles Administrator and
 *   Developer in it) and the empty cluster "Production"; in-process, getState() adds projects,
 *   clusters, and tags on files (no client operation sets tags).
 * - GET Ping needs no credentials; everything below secure/ (and api/, the task queue's
 *   endpoints beside RepositoryAPI) answers 401 with WWW-Authenticate: Basic until the
 *   user's credentials come.
 * - Files are named by their path in the project ("folder/a.robot"), as deploys and deletes send
 *   it; deploying makes the folders. Inventories list a file without the extension its type adds
 *   (the client adds it back), folders as "/", "/folder". Robot names (robot lists, signatures) are
 *   paths; a robot's version counts its saves. A signature lists no input or output types and no
 *   file has dependencies: the stand-in does not read the files it keeps.
 * - get-bytes warns of a mismatch when the client's checksum (SHA-1, as computeChecksum) is not the
 *   stored one. A missing project, folder or file is error type file-not-found; deploying over a
 *   file with fail-if-exists, moving or renaming onto one, is file-already-exists. A silent
 *   delete of a missing file succeeds. Libraries are kept by plugin id, outside the projects.
 * - get-clusters with online-roboserver="true" lists only the robot servers that take a TCP
 *   connection; a server is added to, or deleted from, an existing cluster only.
 * - Task queue (TaskQueueServlet): a queued robot of an existing project waits
 *   stub.tasks.queuedMillis (1000), runs stub.tasks.runMillis (2000) giving its input objects back
 *   one by one, and ends COMPLETED; stop makes a queued or running task CANCELLED, and one not done
 *   within the request's timeout (seconds) ends TIMED_OUT.
 */
package stub.managementserver;

import com.torvelia.robosuite.api.java.repository.io.xml.RepositoryDTD;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Dom4JDriver;

public class ManagementServerStandIn {

    /** The project every stand-in starts with; the user holds these roles in it. */
    public static final String DEFAULT_PROJECT = "Default project";
    public static final String[] DEFAULT_ROLES = {"Administrator", "Developer"};
    /** The cluster every stand-in starts with, empty. */
    public static final String DEFAULT_CLUSTER = "Production";

    private final RepositoryState state = new RepositoryState();
    private final TaskQueueServlet taskQueue = new TaskQueueServlet(state);
    private final Server server;
    private final ServerConnector connector;
    private final Date started = new Date();

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: ManagementServerStandIn <port> <user> <password>");
            System.exit(2);
        }
        logging = true;
        ManagementServerStandIn standIn = new ManagementServerStandIn(Integer.parseInt(args[0]), args[1], args[2]);
        standIn.start();
        System.out.println("Management server stand-in: repository URL " + standIn.getURL() + " user " + args[1]);
        standIn.server.join();
    }

    /**
     * @param port 0 for any free port (see {@link #getPort()})
     */
    public ManagementServerStandIn(int port, String user, String password) {
        state.addProject(DEFAULT_PROJECT, user, DEFAULT_ROLES);
        state.addCluster(DEFAULT_CLUSTER, false);

        server = new Server();
        connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        // Everything below secure/ and the task queue's api/ asks for the user.
        FilterHolder auth = new FilterHolder(new BasicAuthFilter(user, password));
        context.addFilter(auth, "/secure/*", null);
        context.addFilter(auth, "/api/*", null);
        context.addServlet(new ServletHolder(new PingServlet()), "/Ping");
        context.addServlet(new ServletHolder(new RepositoryApiServlet(state)), "/secure/RepositoryAPI");
        context.addServlet(new ServletHolder(taskQueue), "/api/mc/tasks/*");
        server.setHandler(context);
    }

    public void start() throws Exception {
        server.start();
    }

    public void stop() throws Exception {
        server.stop();
    }

    public int getPort() {
        return connector.getLocalPort();
    }

    /** The repository URL to give RepositoryClientFactory. */
    public String getURL() {
        return "http://localhost:" + getPort() + "/";
    }

    /** The state the operations work on: tests (and tags, which no client operation sets) use it. */
    public RepositoryState getState() {
        return state;
    }

    /** The task queue: tests set its times with it and read what reached it. */
    public TaskQueueServlet getTaskQueue() {
        return taskQueue;
    }

    /** Each operation is printed when the stand-in runs as a program. */
    private static volatile boolean logging;

    static void log(String line) {
        if (logging) System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + line);
    }

    /**
     * GET Ping, no credentials needed: 200 and a few facts as an XStream map of strings, which
     * the client reads back for getInfo.
     */
    private class PingServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            Map<String, String> info = new HashMap<>();
            info.put("server", "management server stand-in");
            info.put("repository-dtd", RepositoryDTD.getLatest().getPublicID());
            info.put("started", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(started));
            synchronized (state) {
                info.put("projects", String.valueOf(state.projects.size()));
                info.put("clusters", String.valueOf(state.clusters.size()));
            }
            resp.setContentType("text/xml;charset=UTF-8");
            resp.getOutputStream().write(new XStream(new Dom4JDriver()).toXML(info).getBytes("UTF-8"));
        }
    }
}
