/*
 * Drives a RepositoryClient against a ManagementServerStandIn started once for the class on a free
 * port, with one shared client using the credentials that server accepts. Tests that change files
 * first register a project of their own in the server's state through newProject, so they do not
 * see each other's files whatever the run order. The job tests call client operations and check
 * the results through the client or the server state. The later tests check which exception class
 * each failure maps to, and which bad arguments and addresses fail.
 */
package com.torvelia.robosuite.api.java.repository.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvelia.robosuite.api.java.repository.construct.AdditionalInfo;
import com.torvelia.robosuite.api.java.repository.construct.Cluster;
import com.torvelia.robosuite.api.java.repository.construct.Project;
import com.torvelia.robosuite.api.java.repository.construct.RepositoryFile;
import com.torvelia.robosuite.api.java.repository.construct.RepositoryFolder;
import com.torvelia.robosuite.api.java.repository.construct.RoboServer;
import com.torvelia.robosuite.api.java.repository.construct.Robot;
import com.torvelia.robosuite.api.java.rql.RQLResult;
import com.torvelia.robosuite.api.java.rql.Request;
import com.torvelia.robosuite.api.java.rql.construct.EmbeddedFileBasedRobotLibrary;
import com.torvelia.robosuite.api.java.rql.construct.RepositoryRobotLibrary;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jetty.proxy.ProxyServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.managementserver.ManagementServerStandIn;
import stub.robotserver.RobotServerStandIn;

/**
 * The repository client against the management server stand-in (stubs/): one test per job, then
 * the error mapping and the checks the jobs rest on. Each test works in a project of its own.
 */
class RepositoryClientJobsTest {

    /**
     * The server is started with these credentials and the shared client uses them; newProject
     * also gives USER the Developer role.
     */
    static final String USER = "admin";
    static final String PASSWORD = "secret";

    static ManagementServerStandIn server;
    static RepositoryClient client;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server pick a free port; getURL reports it, ending in a slash.
        server = new ManagementServerStandIn(0, USER, PASSWORD);
        server.start();
        client = RepositoryClientFactory.createRepositoryClient(server.getURL(), USER, PASSWORD);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Adds the project straight to the server state with USER as Developer, so
     * getProjectsByUser(USER, "Developer") lists it.
     */
    static String newProject(String name) {
        server.getState().addProject(name, USER, "Developer");
        return name;
    }

    /**
     * Joins name and extension the way the assertions spell them, e.g. a.robot, in the order
     * getFiles returns them.
     */
    static List<String> names(RepositoryFolder folder) {
        return folder.getFiles().stream().map(f -> f.getName() + f.getExtension()).collect(Collectors.toList());
    }

    /**
     * get() throws NoSuchElementException when the folder holds no such file, failing the test.
     */
    static RepositoryFile file(RepositoryFolder folder, String nameWithExtension) {
        return folder.getFiles().stream().filter(f -> (f.getName() + f.getExtension()).equals(nameWithExtension))
                .findFirst().get();
    }

    @Test
    void job1PingInfoDateAndWrongPassword() throws Exception {
        // pingRepository returns null when the server answers.
        assertNull(client.pingRepository());
        assertEquals("management server stand-in", client.getInfo().get("server"));
        // The server's date must lie within a minute of the local clock.
        assertTrue(Math.abs(client.getCurrentDate().getTime() - System.currentTimeMillis()) < 60_000);

        RepositoryClient wrong = RepositoryClientFactory.createRepositoryClient(server.getURL(), USER, "wrong");
        assertNull(wrong.pingRepository()); // Ping asks for no credentials
        // Authenticated calls fail with a RepositoryClientException whose cause is the
        // RepositoryConnectionException.
        RepositoryClientException e = assertThrows(RepositoryClientException.class, wrong::getCurrentDate);
        assertInstanceOf(RepositoryConnectionException.class, e.getCause());
    }

    @Test
    void job2DeployEveryKindAndFailIfExists() throws Exception {
        String p = newProject("deploy");
        byte[] bytes = {1, 2, 3};
        // A final true makes a deploy fail if the file exists; false overwrites it, as the end of
        // this test shows.
        client.deployRobot(p, "a.robot", bytes, true);
        client.deployType(p, "types/t.type", bytes, true, new AdditionalInfo("a type"));
        client.deploySnippet(p, "s.snippet", bytes, true);
        client.deployResource(p, "data.txt", bytes, true);
        client.deployConnector(p, "c.connector", bytes, true, new AdditionalInfo("a connector"));
        // Libraries are deployed by name outside any project, so they stay out of the inventory
        // below.
        client.deployLibrary("plugin.one", new EmbeddedFileBasedRobotLibrary(bytes), true);

        RepositoryFolder top = client.getProjectInventory(p);
        // The type sits in the types subfolder, not among the top-level files.
        assertEquals(Arrays.asList("a.robot", "c.connector", "data.txt", "s.snippet"), names(top));
        assertEquals(RepositoryFile.Type.TYPE, top.getSubFolders().iterator().next().getFiles().iterator().next().getType());

        // A second deploy with true fails for both a project file and a library.
        assertThrows(FileAlreadyExistsException.class, () -> client.deployRobot(p, "a.robot", bytes, true));
        assertThrows(FileAlreadyExistsException.class,
                () -> client.deployLibrary("plugin.one", new EmbeddedFileBasedRobotLibrary(bytes), true));
        // With false the existing robot is replaced, and its bytes read back as {4}.
        client.deployRobot(p, "a.robot", new byte[] {4}, false);
        assertArrayEquals(new byte[] {4}, client.getBytes(file(client.getProjectInventory(p), "a.robot")));
    }

    @Test
    void job3ProjectsRobotsTagsAndSignature() throws Exception {
        String p = newProject("robots");
        client.deployRobot(p, "one.robot", new byte[] {1}, true);
        client.deployRobot(p, "sub/two.robot", new byte[] {2}, true);
        client.deployType(p, "t.type", new byte[] {3}, true);
        // The tag is set directly in the server state, and only sub/two.robot gets it.
        server.getState().tagFile(p, "sub/two.robot", "nightly");

        assertTrue(Arrays.stream(client.getProjects()).map(Project::getName).anyMatch(p::equals));
        assertTrue(Arrays.stream(client.getProjectsByUser(USER, "Developer")).map(Project::getName).anyMatch(p::equals));
        // An unknown user gets an empty array, not an exception.
        assertEquals(0, client.getProjectsByUser("nobody", "Developer").length);

        Robot[] robots = client.getRobotsInProject(p);
        // Only robots are listed, so t.type is left out, and a robot in a subfolder carries its
        // folder in its name.
        assertEquals(Arrays.asList("one.robot", "sub/two.robot"),
                Arrays.stream(robots).map(Robot::getName).collect(Collectors.toList()));
        // The listed checksum equals the client's own checksum of the deployed bytes {1}; the cast
        // reaches computeChecksum on AbstractRepositoryClient.
        assertEquals(((AbstractRepositoryClient) client).computeChecksum(new byte[] {1}), robots[0].getChecksum());
        // The modifier is the user who deployed the robot.
        assertEquals(USER, robots[0].getModifiedBy());

        Collection<Robot> tagged = client.getRobotsByTag(p, "nightly");
        assertEquals("sub/two.robot", tagged.iterator().next().getName());
        assertEquals(1, tagged.size());

        assertEquals("sub/two.robot", client.getRobotSignature(p, "sub/two.robot").getRobotName());
    }

    @Test
    void job4InventoriesBytesUpdateMoveRenameDelete() throws Exception {
        String p = newProject("files");
        client.deployRobot(p, "r.robot", "v1".getBytes(), true);
        client.deployType(p, "f/t.type", "t".getBytes(), true);
        client.deploySnippet(p, "f/g/s.snippet", "s".getBytes(), true);
        client.deployResource(p, "f/g/x.txt", "x".getBytes(), true);

        RepositoryFolder top = client.getProjectInventory(p);
        // Folder paths are given with a leading slash here and without one further down; both
        // forms resolve.
        RepositoryFolder f = client.getFolderInventory(p, "/f");
        assertEquals("/f/g", f.getSubFolders().iterator().next().getPath());
        assertEquals(Arrays.asList("s.snippet", "x.txt"), names(f.getSubFolders().iterator().next()));
        // Filters folder /f by name t and type TYPE, which leaves only t.type.
        assertEquals(Arrays.asList("t.type"), names(client.getFileInventory(p, "/f", "t", RepositoryFile.Type.TYPE)));

        RepositoryFile robot = file(top, "r.robot");
        assertArrayEquals("v1".getBytes(), client.getBytes(robot));
        // The robot object still describes v1 after this update.
        client.updateFile(robot, "v2".getBytes(), new AdditionalInfo("second"));
        // robot still holds the checksum of v1: the server warns, and hands over v2
        assertArrayEquals("v2".getBytes(),
                assertThrows(FileMismatchWarningException.class, () -> client.getBytes(robot)).getBytes());

        // Move and rename take the file as listed after the update, not the old robot object.
        client.moveFile(file(client.getProjectInventory(p), "r.robot"), "/f");
        // The new name has no extension, and the robot keeps .robot.
        client.renameRobot(file(client.getFolderInventory(p, "f"), "r.robot"), "renamed");
        // r.robot has left the top level and now sits next to t.type in f.
        assertEquals(Arrays.asList("renamed.robot", "t.type"), names(client.getFolderInventory(p, "f")));

        // With false, a missing file is an error, as deleteConnector shows below.
        client.deleteRobot(p, "f/renamed.robot", false);
        client.deleteType(p, "f/t.type", false, new AdditionalInfo("gone"));
        client.deleteSnippet(p, "f/g/s.snippet", false);
        client.deleteResource(p, "missing.txt", true); // silent: nothing to delete is no error
        client.deleteFile(file(client.getFolderInventory(p, "f/g"), "x.txt"));
        // f still holds the empty subfolder g at this point; the inventory below shows that g is
        // gone too.
        client.deleteFolder(p, "/f");
        RepositoryFolder empty = client.getProjectInventory(p);
        assertEquals(0, empty.getFiles().size() + empty.getSubFolders().size());

        assertThrows(FileNotFoundException.class, () -> client.deleteConnector(p, "c.connector", false));
        // robot points at r.robot, which was moved and then deleted.
        assertThrows(FileNotFoundException.class, () -> client.getBytes(robot));
        assertThrows(FileNotFoundException.class, () -> client.getFolderInventory(p, "/f"));
        assertThrows(FileNotFoundException.class, () -> client.deleteFolder(p, "/f"));
    }

    @Test
    void job5ClustersAndARobotRunOnTheRegisteredCluster() throws Exception {
        // start(0) and startMultiplexing(0) each bind a free port, and the multiplexing port is
        // the one registered in the cluster.
        RobotServerStandIn robotServer = new RobotServerStandIn();
        robotServer.start(0);
        try {
            int port = robotServer.startMultiplexing(0);
            // Picks port 1, or 2 when the server's own port is 1, as a port that is expected to
            // have no listener.
            int closedPort = robotServer.getPort() == 1 ? 2 : 1;
            // addRoboServer returns the updated cluster, which here holds just the new server.
            Cluster cluster = client.addRoboServer(ManagementServerStandIn.DEFAULT_CLUSTER, port, "localhost");
            assertEquals(Arrays.asList(new RoboServer("localhost", port)), Arrays.asList(cluster.getServers()));
            client.addRoboServer(ManagementServerStandIn.DEFAULT_CLUSTER, closedPort, "localhost");
            // With false, servers are listed whether or not they answer.
            assertEquals(2, client.getRoboServerClusters(false)[0].getServers().length);
            // online only: nothing listens on the closed port
            assertEquals(1, client.getRoboServerClusters()[0].getServers().length);
            client.deleteRoboServer(ManagementServerStandIn.DEFAULT_CLUSTER, new RoboServer("localhost", closedPort));
            // Back to one server once the closed-port entry is removed.
            assertEquals(1, client.getRoboServerClusters(false)[0].getServers().length);

            // Registering lets Request find the cluster by name through the shared client when
            // execute runs.
            Request.registerCluster(client, ManagementServerStandIn.DEFAULT_CLUSTER);
            Request request = new Request("library:/Echo.robot");
            // The robot library reads from the server's default project, which is where Echo.robot
            // comes from.
            request.setRobotLibrary(new RepositoryRobotLibrary(server.getURL(), ManagementServerStandIn.DEFAULT_PROJECT, 60000));
            request.createInputVariable("Query").setAttribute("text", "hello");
            RQLResult result = request.execute(ManagementServerStandIn.DEFAULT_CLUSTER);
            // Echo returns its input, so the Query text comes back as the output text.
            assertEquals("hello", result.getOutputObjects().getObject(0).get("text"));
        } finally {
            // Runs in finally, so Request's shared state and the robot server's ports are released
            // even when an assertion fails.
            Request.shutdown();
            robotServer.stop();
        }
    }

    @Test
    void job6ThroughAnHttpProxy() throws Exception {
        // Collects every target URL the proxy forwards, to show that the client's requests went
        // through it.
        List<String> proxied = new ArrayList<>();
        Server proxy = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ProxyServlet() {
            @Override
            protected String rewriteTarget(javax.servlet.http.HttpServletRequest clientRequest) {
                String target = super.rewriteTarget(clientRequest);
                proxied.add(target);
                return target;
            }
        }), "/*");
        proxy.setHandler(context);
        proxy.start();
        try {
            // The proxy was started on port 0, so its real port is read from the connector after
            // start.
            int proxyPort = ((ServerConnector) proxy.getConnectors()[0]).getLocalPort();
            RepositoryClient viaProxy = RepositoryClientFactory.createRepositoryClient(server.getURL(), USER, PASSWORD,
                    new ProxyServerConfiguration("localhost", proxyPort, null, null));
            assertNull(viaProxy.pingRepository());
            assertTrue(viaProxy.getProjects().length > 0);
            // The API endpoint is the server URL plus secure/RepositoryAPI; finding it in the list
            // shows that requests went via the proxy.
            assertTrue(proxied.contains(server.getURL() + "secure/RepositoryAPI"));
        } finally {
            proxy.stop();
        }
    }

    @Test
    void errorTypesBecomeTheExceptionsEachOperationDeclares() throws Exception {
        String p = newProject("errors");
        client.deployRobot(p, "a.robot", new byte[] {1}, true);
        client.deployRobot(p, "b.robot", new byte[] {2}, true);
        client.deployRobot(p, "f/a.robot", new byte[] {3}, true);
        RepositoryFolder top = client.getProjectInventory(p);
        // a is kept after the deletion below, so that operations can be run on a file that no
        // longer exists.
        RepositoryFile a = file(top, "a.robot");

        // f/a.robot already exists, so moving a.robot into f clashes.
        assertThrows(FileAlreadyExistsException.class, () -> client.moveFile(a, "/f"));
        // Renaming a to b clashes with b.robot.
        assertThrows(FileAlreadyExistsException.class, () -> client.renameRobot(a, "b"));
        client.deleteRobot(p, "a.robot", false);
        assertThrows(FileNotFoundException.class, () -> client.moveFile(a, "/f"));
        assertThrows(FileNotFoundException.class, () -> client.renameRobot(a, "c"));
        assertThrows(FileNotFoundException.class, () -> client.updateFile(a, new byte[] {4}));
        assertThrows(FileNotFoundException.class, () -> client.deleteFile(a));
        assertThrows(FileNotFoundException.class, () -> client.getProjectInventory("no such project"));

        // where the client maps no error type, a missing file is a plain RepositoryClientException
        assertEquals(RepositoryClientException.class,
                assertThrows(Exception.class, () -> client.getRobotSignature(p, "a.robot")).getClass());
        // Comparing getClass pins the exact class, which assertThrows alone would not, since it
        // also accepts subclasses. An unknown project on deploy maps the same way.
        assertEquals(RepositoryClientException.class,
                assertThrows(Exception.class, () -> client.deployRobot("no such project", "x.robot", new byte[0], false)).getClass());
        // An unknown cluster also ends in the plain class.
        assertEquals(RepositoryClientException.class,
                assertThrows(Exception.class, () -> client.deleteRoboServer("no such cluster", new RoboServer("localhost", 1))).getClass());
    }

    @Test
    void badArgumentsAndUnreachableRepository() throws Exception {
        // An ftp URL is refused as soon as the client is created, before any call.
        assertThrows(RepositoryClientException.class,
                () -> RepositoryClientFactory.createRepositoryClient("ftp://localhost/", USER, PASSWORD));
        // no trailing slash: the client adds it
        String url = server.getURL();
        // The URL without its final slash still reaches the server.
        assertNull(RepositoryClientFactory.createRepositoryClient(url.substring(0, url.length() - 1), USER, PASSWORD)
                .pingRepository());

        // rejected before anything is sent
        client.deployType(newProject("args"), "t.type", new byte[0], false);
        RepositoryFile type = file(client.getProjectInventory("args"), "t.type");
        // A type file is refused by renameRobot.
        assertThrows(RepositoryClientException.class, () -> client.renameRobot(type, "x"));
        // A backslash in a file path is refused.
        assertThrows(RepositoryClientException.class, () -> client.deployRobot("args", "a\\b.robot", new byte[0], false));
        // 65536 is one past the largest TCP port, 65535.
        assertThrows(RepositoryClientException.class, () -> client.addRoboServer("c", 65536, "localhost"));

        // Binding port 0 on loopback and closing the socket at once yields a port that nothing
        // listens on.
        java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        int closed = socket.getLocalPort();
        socket.close();
        // Creating the client succeeds, and the failure comes with the first call; unlike a wrong
        // password, an unreachable server fails the ping too.
        RepositoryClient unreachable = RepositoryClientFactory.createRepositoryClient("http://localhost:" + closed + "/", USER, PASSWORD);
        assertThrows(RepositoryClientException.class, unreachable::pingRepository);
        assertThrows(RepositoryClientException.class, unreachable::getProjects);
    }
}
