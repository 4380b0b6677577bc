/*
 * Tests DeploymentSupportRQLEngine, which takes its engine, robot library, environments and
 * credentials from a deployment descriptor that a provider supplies. Set-up starts one
 * RobotServerStandIn on a free port and reads the bundled default-engine-deploy.xml. It writes a
 * copy into a temporary directory as deploy.xml and points a Jetty servlet context at that
 * directory, so the file, URL, servlet and caching providers all find the same descriptor.
 * Parameterized tests run each provider kind from the providers stream, each DTD version through
 * an inline descriptor, and missing or invalid descriptors through the exceptions they raise.
 */
package com.torvelia.robosuite.api.java.rql.engine.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvelia.robosuite.api.java.rql.RQLResult;
import com.torvelia.robosuite.api.java.rql.RobotExecutor;
import com.torvelia.robosuite.api.java.rql.construct.Attribute;
import com.torvelia.robosuite.api.java.rql.construct.CommonRobotEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.EmailMessageEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.ExecuteRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLObject;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.URLFileBasedRobotLibrary;
import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.dist.ClientSideDistributingRQLEngine;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.servlet.ServletContext;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;

import stub.robotserver.RobotServerStandIn;

/**
 * DeploymentSupportRQLEngine: the engine that the deployment descriptor names runs the robot;
 * descriptors from each provider kind, each DTD version, and the errors.
 */
class DeploymentSupportRQLEngineTest {

    /** What the default descriptor (rql/default-engine-deploy.xml) names; its timeout is the DTD default. */
    private static final String DEFAULT_ENGINE =
            "RemoteRQLEngine(protocol=SocketBasedObjectRQLProtocol(host=localhost, port=50000, socketTimeout=0))";

    /**
     * Static so that one directory serves every test in the class, including the providers built
     * inside the argument streams.
     */
    @TempDir
    static Path dir;
    /**
     * Text of the bundled default descriptor, from which tests make variants by replacing the port
     * or the protocol element.
     */
    static String defaultXml;
    /**
     * Servlet context whose resource base is the temporary directory, used by the servlet and
     * string-source providers.
     */
    static ServletContext servletContext;
    static RobotServerStandIn robotServer;

    @BeforeAll
    static void setUp() throws Exception {
        robotServer = new RobotServerStandIn();
        robotServer.start(0);
        // The resource is looked up relative to RobotExecutor's package.
        try (InputStream in = RobotExecutor.class.getResourceAsStream("default-engine-deploy.xml")) {
            defaultXml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // deploy.xml is the name that eachProviderReadsTheDescriptor hands to each provider.
        Files.writeString(dir.resolve("deploy.xml"), defaultXml);
        ServletContextHandler handler = new ServletContextHandler();
        // With the temporary directory as resource base, a servlet provider resolves "/deploy.xml"
        // to the file just written.
        handler.setResourceBase(dir.toString());
        servletContext = handler.getServletContext();
    }

    @AfterAll
    static void tearDown() {
        robotServer.stop();
    }

    @Test
    void theEngineThatTheDescriptorNamesRunsTheRobot() throws Exception {
        Path file = dir.resolve("stand-in.xml");
        // Swaps the default port 50000 for the free port the server received, so the remote engine
        // that the descriptor names reaches it.
        Files.writeString(file, defaultXml.replace("50000", String.valueOf(robotServer.getPort())));
        RQLEngine engine = new DeploymentSupportRQLEngine(new FileDeploymentDescriptorProvider(file.toFile()));
        RQLObject input = new RQLObject("Query", List.of(new Attribute("term", "robots")));
        RQLResult result = RobotExecutor.getRobotExecutor(engine).execute("library:/Search.robot", input);
        // The assertion expects Search.robot on this server to return the input object unchanged.
        assertEquals(List.of(input), result.getOutputObjects());
    }

    /** The request keeps what it names; the descriptor's library, user (with its password) and environments fill the rest. */
    @Test
    void theDescriptorFillsInWhatTheRequestLeavesOut() throws Exception {
        // The descriptor's engine only records each request it receives and returns no responses,
        // so the test sees exactly what DeploymentSupportRQLEngine passes on.
        List<RQLRequest> sent = new ArrayList<>();
        URLFileBasedRobotLibrary library = new URLFileBasedRobotLibrary("http://localhost/lib.robotlib");
        EmailMessageEnvironment email = new EmailMessageEnvironment("robot@localhost", "localhost");
        RQLEngine engine = new DeploymentSupportRQLEngine(new SimpleDeploymentDescriptorProvider(
                new DeploymentDescriptor((request, handler) -> { sent.add(request); return List.of(); },
                        library, new CommonRobotEnvironment(), email, "user", "secret")));
        CommonRobotEnvironment own = new CommonRobotEnvironment();
        // This request names its own common environment but no library, user or message
        // environment.
        engine.request(new ExecuteRequest("library:/Search.robot", null, null, null, own, null, "ignored"), null);
        // This request names the username "other" and the password "own", which the descriptor
        // must not overwrite.
        engine.request(new ExecuteRequest("library:/Search.robot", null, null, "other", "own"), null);

        ExecuteRequest filled = (ExecuteRequest) sent.get(0);
        assertEquals(library, filled.getRobotLibrary());
        assertEquals("user", filled.getUsername());
        assertEquals("secret", filled.getPassword());
        // The request's own common environment is kept, while the message environment it left out
        // comes from the descriptor.
        assertSame(own, filled.getCommonRobotEnvironment());
        assertSame(email, filled.getMessageEnvironment());
        ExecuteRequest kept = (ExecuteRequest) sent.get(1);
        // Credentials named by the request win over the descriptor's "user" and "secret".
        assertEquals("other", kept.getUsername());
        assertEquals("own", kept.getPassword());
    }

    /**
     * Each argument pairs a display name with a function from a file name to a provider, so a test
     * can ask for deploy.xml or missing.xml.
     */
    static Stream<Arguments> providers() {
        // The class-path provider maps deploy.xml to the bundled default-engine-deploy.xml, the
        // string-source provider ignores the name and serves defaultXml, and the caching provider
        // wraps a file provider.
        return Stream.of(
                Arguments.of("file", (Function<String, DeploymentDescriptorProvider>)
                        name -> new FileDeploymentDescriptorProvider(dir.resolve(name).toFile())),
                Arguments.of("class-path resource", (Function<String, DeploymentDescriptorProvider>)
                        name -> new ResourceDeploymentDescriptorProvider(RobotExecutor.class,
                                name.equals("deploy.xml") ? "default-engine-deploy.xml" : name)),
                Arguments.of("URL", (Function<String, DeploymentDescriptorProvider>) name -> {
                    // toURL throws a checked exception that a Function cannot throw, so it is
                    // wrapped.
                    try {
                        return new URLDeploymentDescriptorProvider(dir.resolve(name).toUri().toURL());
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }),
                Arguments.of("servlet context", (Function<String, DeploymentDescriptorProvider>)
                        name -> new ServletDeploymentDescriptorProvider("/" + name, servletContext)),
                Arguments.of("string source", (Function<String, DeploymentDescriptorProvider>)
                        name -> new StringSourceServletDeploymentDescriptorProvider(defaultXml, servletContext)),
                Arguments.of("caching", (Function<String, DeploymentDescriptorProvider>)
                        name -> new CachingDeploymentDescriptorProvider(
                                new FileDeploymentDescriptorProvider(dir.resolve(name).toFile()))));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("providers")
    void eachProviderReadsTheDescriptor(String kind, Function<String, DeploymentDescriptorProvider> provider)
            throws Exception {
        DeploymentDescriptor descriptor = provider.apply("deploy.xml").getDeploymentDescriptor();
        // Every provider must yield an engine whose toString equals DEFAULT_ENGINE, which shows
        // that they all parsed the same descriptor.
        assertEquals(DEFAULT_ENGINE, descriptor.getRQLEngine().toString());
    }

    /** All but the string source, which is never missing. */
    static Stream<Arguments> sources() {
        // Filters on the display name, the first argument of each set.
        return providers().filter(a -> !a.get()[0].equals("string source"));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("sources")
    void aMissingDescriptorIsReportedAsMissing(String kind, Function<String, DeploymentDescriptorProvider> provider) {
        // The missing file surfaces as an exception from execute, since the provider is first
        // asked for the descriptor there.
        RQLEngine engine = new DeploymentSupportRQLEngine(provider.apply("missing.xml"));
        MissingDeploymentDescriptorException e = assertThrows(MissingDeploymentDescriptorException.class,
                () -> RobotExecutor.getRobotExecutor(engine).execute("library:/Search.robot"));
        // Checks only the end of the name, because each provider reports it in its own form, such
        // as a path, a URL or a resource name.
        assertTrue(e.getName().endsWith("missing.xml"), e.getName());
    }

    /** All that the reader reads, under each version's DOCTYPE (1.1 has no public id). */
    @ParameterizedTest
    @ValueSource(strings = {"1.1", "1.2", "1.3", "1.4", "1.5", "1.6", "1.7"})
    void eachDTDVersionIsRead(String version) throws Exception {
        // Version 1.1 uses only a SYSTEM id; later versions use a PUBLIC id with the version and a
        // DTD file name with dots turned into underscores, so 1.4 gives
        // deployment-descriptor_1_4.dtd.
        String doctype = version.equals("1.1")
                ? "<!DOCTYPE deployment-descriptor SYSTEM \"deployment-descriptor_1_1.dtd\">"
                : "<!DOCTYPE deployment-descriptor PUBLIC \"-//Kapow Technologies//DTD RoboSuite Deployment Descriptor "
                        + version + "//EN\" \"deployment-descriptor_" + version.replace('.', '_') + ".dtd\">";
        // One descriptor with a distributing engine over two remote engines, a URL library with a
        // cache timeout of 60, common and email environments, and credentials, so each version is
        // checked against every element the reader reads.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + doctype
                + "<deployment-descriptor>"
                + "<engine><distributing-engine retry-if-connection-lost=\"true\"><round-robin-distribution-policy>"
                + "<remote-engine><socket-xml-protocol host=\"localhost\" port=\"50000\"/></remote-engine>"
                + "<remote-engine><socket-object-protocol host=\"localhost\" port=\"50001\" timeout=\"1000\"/>"
                + "</remote-engine></round-robin-distribution-policy></distributing-engine></engine>"
                + "<robot-library><url-file-robot-library cache-timeout=\"60\">http://localhost/lib.robotlib"
                + "</url-file-robot-library></robot-library>"
                + "<environments><common-env><max-time-total>60</max-time-total></common-env>"
                + "<email-message-env><email-address>robot@localhost</email-address>"
                + "<mail-server>localhost</mail-server></email-message-env></environments>"
                + "<credentials username=\"user\" password=\"secret\"/>"
                + "</deployment-descriptor>";
        DeploymentDescriptor d =
                new StringSourceServletDeploymentDescriptorProvider(xml, servletContext).getDeploymentDescriptor();
        assertInstanceOf(ClientSideDistributingRQLEngine.class, d.getRQLEngine());
        // The cache timeout of 60 is part of the library's equality, so it must have been read.
        assertEquals(new URLFileBasedRobotLibrary("http://localhost/lib.robotlib", 60), d.getRobotLibrary());
        CommonRobotEnvironment common =
                (CommonRobotEnvironment) d.getEnvironments().getEnvironmentByClass(CommonRobotEnvironment.class);
        // max-time-total is read as the common environment's total time limit.
        assertEquals(60, common.getTotalTimeLimit());
        assertEquals(new EmailMessageEnvironment("robot@localhost", "localhost"),
                d.getEnvironments().getEnvironmentByClass(EmailMessageEnvironment.class));
        assertEquals("user", d.getUsername());
        assertEquals("secret", d.getPassword());
    }

    /** Not valid against the DTD, and valid but with a port that is no number. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "<multiplexing-protocol host='localhost' port='50000'/> | must be declared",
            "<socket-object-protocol host='localhost' port='fifty'/> | Could not parse"})
    void anInvalidDescriptorGivesADeploymentException(String protocol, String message) {
        // Replaces only the first socket-object-protocol element: the first case puts in an
        // element the DTD does not declare, the second a port that is no number.
        String xml = defaultXml.replaceFirst("<socket-object-protocol[^>]*/>", protocol);
        RQLEngine engine = new DeploymentSupportRQLEngine(
                new StringSourceServletDeploymentDescriptorProvider(xml, servletContext));
        DeploymentException e = assertThrows(DeploymentException.class,
                () -> RobotExecutor.getRobotExecutor(engine).execute("library:/Search.robot"));
        // Both cases must give a DeploymentException, but not the subtype for a missing
        // descriptor.
        assertFalse(e instanceof MissingDeploymentDescriptorException);
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    @Test
    void theCachingProviderKeepsADescriptorForItsTimeToLive() throws Exception {
        Path file = dir.resolve("cached.xml");
        Files.writeString(file, defaultXml);
        CachingDeploymentDescriptorProvider provider =
                new CachingDeploymentDescriptorProvider(new FileDeploymentDescriptorProvider(file.toFile()), 300);
        DeploymentDescriptor first = provider.getDeploymentDescriptor();
        // The file now names port 50001 while the first descriptor is still cached.
        Files.writeString(file, defaultXml.replace("50000", "50001"));
        // Within the time to live the same descriptor instance comes back, so the change to the
        // file is not seen.
        assertSame(first, provider.getDeploymentDescriptor());

        // A time to live of 0 plus a 5 ms sleep lets the entry expire, so the next call reads the
        // file again and finds port 50001.
        provider.setTimeToLive(0);
        Thread.sleep(5);
        assertEquals(DEFAULT_ENGINE.replace("50000", "50001"), provider.getDeploymentDescriptor().getRQLEngine().toString());
    }
}
