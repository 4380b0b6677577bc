/*
 * Builds a fixed set of RQL constructs and objects, so the XML and object writers can be fed the
 * same data, and compares what comes back. allTypesObject joins plainObject and
 * addComplexAttributes into one RQLObject. all passes that object into the first execute request
 * and into the output-object response. It puts one execute request per robot library ahead of the
 * other constructs. assertSameConstruct is the check the round trip tests apply to each pair of
 * sent and read constructs, with its own rules for the classes named in it.
 */
package com.torvelia.robosuite.api.java.rql.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvelia.robosuite.api.java.rql.ExecuteRequestBuilder;
import com.torvelia.robosuite.api.java.rql.RQLObjectBuilder;
import com.torvelia.robosuite.api.java.rql.RobotExecutionParameterBuilder;
import com.torvelia.robosuite.api.java.rql.construct.AppKeyCustomEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.Attribute;
import com.torvelia.robosuite.api.java.rql.construct.AttributeType;
import com.torvelia.robosuite.api.java.rql.construct.Binary;
import com.torvelia.robosuite.api.java.rql.construct.CommonRobotEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.Cookie;
import com.torvelia.robosuite.api.java.rql.construct.Cookies;
import com.torvelia.robosuite.api.java.rql.construct.EmailMessageEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.EmbeddedFileBasedRobotLibrary;
import com.torvelia.robosuite.api.java.rql.construct.ExecutionEvent;
import com.torvelia.robosuite.api.java.rql.construct.InternalRequest;
import com.torvelia.robosuite.api.java.rql.construct.InternalResponse;
import com.torvelia.robosuite.api.java.rql.construct.MultiplexingConnectionRequest;
import com.torvelia.robosuite.api.java.rql.construct.MultiplexingConnectionResponse;
import com.torvelia.robosuite.api.java.rql.construct.MultiplexingRQLConstruct;
import com.torvelia.robosuite.api.java.rql.construct.MultiplexingVirtualConnectionClosed;
import com.torvelia.robosuite.api.java.rql.construct.PingRequest;
import com.torvelia.robosuite.api.java.rql.construct.PingResponse;
import com.torvelia.robosuite.api.java.rql.construct.PrivilegedCookieAccess;
import com.torvelia.robosuite.api.java.rql.construct.RQLConstruct;
import com.torvelia.robosuite.api.java.rql.construct.RQLObject;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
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
import com.torvelia.robosuite.api.java.rql.construct.URLFileBasedRobotLibrary;
import com.torvelia.robosuite.api.java.rql.construct.URLFolderBasedRobotLibrary;
import com.torvelia.robosuite.common.clip.version1.action.ClientInformationAction;
import com.torvelia.robosuite.common.clip.version1.change.Changes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

/**
 * The RQL constructs a client sends and receives, made with the project's builders, shared by the
 * XML and object round trip tests; and a comparison for the constructs that have no equals of
 * their own.
 */
public final class RQLConstructs {

    /**
     * Shared by every construct that carries a date, so sent and read values can be compared with
     * equals. Its millisecond part is 123, so a round trip that drops milliseconds fails those
     * comparisons.
     */
    public static final Date TIME = new Date(1700000000123L);

    /** The simple attribute types, including a typed null. */
    public static RQLObjectBuilder plainObject(String name) {
        // Each setAttribute returns the builder, so the method hands back a builder that callers
        // can still add to, as addComplexAttributes does. The text value holds all five characters
        // XML predefines entities for. The byte array includes (byte) 255, which is -1 as a Java
        // byte. The long text is 300 x's followed by ]]>, the sequence that closes an XML CDATA
        // section, then y: 304 characters in all.
        return new RQLObjectBuilder(name)
            .setAttribute("text", "a <b> & 'c' \"d\"")
            .setAttribute("long", 42L)
            .setAttribute("number", 3.25)
            .setAttribute("flag", true)
            .setAttribute("char", 'x')
            .setAttribute("date", TIME)
            .setAttribute("binary", new byte[] {0, 1, 2, (byte) 255})
            .setAttribute("long-text", repeat("x", 300) + "]]>y")
            .setAttribute(new Attribute("nothing", AttributeType.NUMBER));
    }

    /** The structured and serialized attribute types; nulls of both structured ones. */
    public static void addComplexAttributes(RQLObjectBuilder object) {
        // Every field is set on this cookie; it is the session's only cookie and the first element
        // of the cookie list.
        Cookie full = new Cookie("c1", "v1", "example.com", "/p", true, 60, "note", 1);
        // Made through PrivilegedCookieAccess rather than the Cookie constructor. Its value,
        // domain, path and seventh argument are null, so the round trips must carry a cookie with
        // null fields.
        Cookie nullValued = PrivilegedCookieAccess.createCookie("c2", null, null, null, false, -1, null, 0);
        // Two Binary values, two URL strings, one cookie and the shared date, so every part of a
        // session is filled.
        object.setAttribute("session", new Session(new Binary(new byte[] {9, 8}), "http://h/doc", "http://h/ref",
            Arrays.asList(full), new Binary(new byte[] {7}), TIME));
        object.setAttribute("cookies", new Cookies(Arrays.asList(full, nullValued)));
        // An empty list of changes and an empty map in the action keep these two values minimal.
        object.setAttribute("changes", new Changes(new ArrayList<>()));
        object.setAttribute("action", new ClientInformationAction(5L, new HashMap<>()));
        object.setAttribute(new Attribute("no-session", AttributeType.SESSION));
        object.setAttribute(new Attribute("no-cookies", AttributeType.COOKIES));
    }

    /**
     * Each call builds a new object. The plain attributes come first, then the complex ones are
     * added to the same builder, before toRQLObject turns it into the RQLObject.
     */
    public static RQLObject allTypesObject(String name) {
        RQLObjectBuilder object = plainObject(name);
        addComplexAttributes(object);
        return object.toRQLObject();
    }

    /** One execute request per kind of robot library, the first with every kind of environment. */
    public static List<RQLConstruct> executeRequests(RQLObject input) {
        List<RQLConstruct> requests = new ArrayList<>();
        // Eight entries give eight requests, with robot URLs robot0.robot to robot7.robot. The two
        // URL file libraries differ in the second constructor argument. The two repository
        // libraries differ in the credentials and the third argument. The final entry passes null
        // to setRobotLibrary.
        RobotLibrary[] libraries = {
            RQLRequestFactory.DEFAULT_ROBOT_LIBRARY,
            new EmbeddedFileBasedRobotLibrary(new byte[] {1, 2, 3}),
            new URLFileBasedRobotLibrary("http://h/lib.robot", 30),
            new URLFileBasedRobotLibrary("http://h/lib2.robot"),
            new URLFolderBasedRobotLibrary("file:/robots/"),
            new RepositoryRobotLibrary("http://mc/", "Default project", 120L, "admin", "secret"),
            new RepositoryRobotLibrary("http://mc/", "Other", 0L),
            null
        };
        for (int i = 0; i < libraries.length; i++) {
            ExecuteRequestBuilder builder = new ExecuteRequestBuilder("Library:/robot" + i + ".robot");
            builder.setRobotLibrary(libraries[i]);
            // Only the first request gets the input object, the environments, the credentials, the
            // project and the execution id. The other seven carry just the URL and the library, so
            // both a full and a minimal execute request are written.
            if (i == 0) {
                builder.createInputObject(input);
                // The environment made from these three settings is added alongside the explicit
                // CommonRobotEnvironment below. The request therefore carries two common
                // environments as well as the email and app key ones.
                RobotExecutionParameterBuilder parameters = new RobotExecutionParameterBuilder();
                parameters.setMaxExecutionTime(77);
                parameters.setStopRobotOnApiException(true);
                parameters.setStopRobotIfConnectionLost(true);
                builder.addEnvironment(parameters.toCommonEnvironment());
                builder.addEnvironment(new CommonRobotEnvironment(true, 1, 2, 3, 4, true, 5, 6, 7, 8, 9, false, false));
                builder.addEnvironment(new EmailMessageEnvironment("ops@example.com", "smtp.example.com"));
                builder.addEnvironment(new AppKeyCustomEnvironment("key-1"));
                builder.setUsername("user");
                builder.setPassword("pw");
                builder.setProject("Default project");
                builder.setExecutionId("exec-1");
            }
            requests.add(builder.toExecuteRequest());
        }
        return requests;
    }

    /** Every construct the client sends or receives over the RQL protocols. */
    public static List<RQLConstruct> all(RQLObject object) {
        // Starts with the eight execute requests and appends 19 more constructs, 27 in all. The
        // round trip tests read them back in this same order.
        List<RQLConstruct> all = new ArrayList<>(executeRequests(object));
        // Keys are RobotStatus constants, and the values are of four kinds (String, Long, Date,
        // Boolean), so the status round trip covers each.
        HashMap<String, Object> status = new HashMap<>();
        status.put(RobotStatus.ROBOT_URL, "Library:/a.robot");
        status.put(RobotStatus.EXECUTED_STEPS, 12L);
        status.put(RobotStatus.START_TIME_CLIENT, TIME);
        status.put(RobotStatus.ROBOT_STOP_REQUESTED, Boolean.FALSE);
        // The robot responses sit between the STARTED and ENDED events. Both PingRequests pass
        // null for their last two arguments, and the first MultiplexingConnectionResponse has a
        // null error message, so null strings are written and read too. The internal request's
        // list mixes a String and an Integer. 1024L * 1024 * 1024 is 1073741824, computed in long
        // arithmetic because the first factor is a long.
        all.addAll(Arrays.asList(
            RQLRequestFactory.createStopRequest("exec-1", "host", "127.0.0.1", "user", "pw"),
            new PingRequest("host", "127.0.0.1", null, null),
            new StatusRequest("host", "127.0.0.1", "user", "pw"),
            new ShutdownRequest(ShutdownMethod.STOP_EXECUTIONS_FIRST, 30, "host", "127.0.0.1", "user", "pw"),
            RQLRequestFactory.createInternalRequest(new ArrayList<>(Arrays.asList("a", 1)), "host", "127.0.0.1"),
            new InternalResponse("answer", TIME),
            new ServerExecutionEventResponse(TIME, ExecutionEvent.STARTED, "exec-1"),
            new RobotOutputObjectResponse(TIME, "Library:/a.robot", "exec-1", 3, 4, object),
            new RobotMessageResponse(TIME, "Library:/a.robot", "exec-1", 3, 4, "a message"),
            new RobotErrorResponse(TIME, "Library:/a.robot", "exec-1", 3, 4, "it failed", "step 2", "loc-2"),
            new ServerExecutionEventResponse(TIME, ExecutionEvent.ENDED, "exec-1"),
            new ServerErrorResponse(TIME, "server trouble"),
            new PingResponse(TIME, PingResponse.ROBOSUITE_8_0, "127.0.0.1", PingResponse.STATUS_RUNNING, 4, 10,
                "instance-1", new HashSet<>(Arrays.asList("r1", "r2")), new HashSet<>(Arrays.asList("q1")),
                PingResponse.LICENSE_TYPE_PRODUCTION, 5000L, "java -jar server.jar", 1024L * 1024 * 1024, 2),
            new StatusResponse(Arrays.asList(new RobotStatus(status)), TIME),
            new MultiplexingConnectionRequest(),
            new MultiplexingConnectionResponse(true, null, TIME),
            new MultiplexingConnectionResponse(false, "refused", TIME),
            new MultiplexingRQLConstruct("mux-1", new PingRequest("host", "127.0.0.1", null, null)),
            new MultiplexingRQLConstruct("mux-1", new MultiplexingVirtualConnectionClosed(TIME))));
        return all;
    }

    /**
     * Same class and same content. RQLConstruct.equals holds for any two constructs, so the classes
     * that add no equals of their own are compared field by field.
     */
    public static void assertSameConstruct(Object expected, Object actual) {
        // The class check comes first, so the casts of actual below cannot throw
        // ClassCastException, and a construct read back as another class fails here.
        assertEquals(expected.getClass(), actual.getClass());
        if (expected instanceof MultiplexingRQLConstruct) {
            // A multiplexed construct matches when its mux id does and its wrapped construct
            // passes this same comparison, recursively.
            assertEquals(((MultiplexingRQLConstruct) expected).getMuxId(), ((MultiplexingRQLConstruct) actual).getMuxId());
            assertSameConstruct(((MultiplexingRQLConstruct) expected).getConstruct(), ((MultiplexingRQLConstruct) actual).getConstruct());
        } else if (expected instanceof MultiplexingConnectionResponse) {
            MultiplexingConnectionResponse e = (MultiplexingConnectionResponse) expected;
            MultiplexingConnectionResponse a = (MultiplexingConnectionResponse) actual;
            // The three values go into one list on each side, so a mismatch reports all of them at
            // once.
            assertEquals(Arrays.asList(e.isSuccess(), e.getErrorMessage(), e.getDate()),
                Arrays.asList(a.isSuccess(), a.getErrorMessage(), a.getDate()));
        } else if (expected instanceof StatusResponse) {
            assertEquals(((StatusResponse) expected).getDate(), ((StatusResponse) actual).getDate());
            // The statuses are compared as lists: element by element, in order, with RobotStatus's
            // own equals.
            assertEquals(((StatusResponse) expected).getRobotStatuses(), ((StatusResponse) actual).getRobotStatuses());
        } else if (expected instanceof ShutdownRequest) {
            assertSameRequest((RQLRequest) expected, (RQLRequest) actual);
            // The shutdown methods are compared through getValue, not as objects.
            assertEquals(((ShutdownRequest) expected).getShutdownMethod().getValue(), ((ShutdownRequest) actual).getShutdownMethod().getValue());
            assertEquals(((ShutdownRequest) expected).getTimeout(), ((ShutdownRequest) actual).getTimeout());
        } else if (expected instanceof StatusRequest) {
            assertSameRequest((RQLRequest) expected, (RQLRequest) actual);
        } else {
            // All other classes fall back on their own equals.
            assertEquals(expected, actual);
            if (expected instanceof PingResponse) {
                // The license type gets an assertion of its own, so it is checked whatever
                // PingResponse.equals compares.
                assertEquals(((PingResponse) expected).getLicenseType(), ((PingResponse) actual).getLicenseType());
            }
        }
    }

    /**
     * Compares only host name, IP address, user name and password, the fields available on any
     * RQLRequest. Fields of a subclass are left to the caller, as the ShutdownRequest branch does.
     */
    private static void assertSameRequest(RQLRequest expected, RQLRequest actual) {
        assertEquals(Arrays.asList(expected.getHostName(), expected.getIPAddress(), expected.getUsername(), expected.getPassword()),
            Arrays.asList(actual.getHostName(), actual.getIPAddress(), actual.getUsername(), actual.getPassword()));
    }

    /**
     * Appends s the given number of times; zero or a negative count gives the empty string.
     */
    private static String repeat(String s, int times) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < times; i++) {
            b.append(s);
        }
        return b.toString();
    }

    /**
     * No instances: every member is static.
     */
    private RQLConstructs() {
    }
}
