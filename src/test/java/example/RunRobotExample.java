package example;

import com.torvelia.robosuite.api.java.rql.RQLObjectBuilder;
import com.torvelia.robosuite.api.java.rql.RQLResult;
import com.torvelia.robosuite.api.java.rql.RobotExecutor;
import com.torvelia.robosuite.api.java.rql.construct.RQLObject;

import java.util.Date;

import stub.robotserver.RobotServerStandIn;

/**
 * Runs a robot with one input object and prints what it returns. Given a host and port it uses the
 * robot server there; without them it starts the stand-in robot server (stubs/), which returns each
 * input object as an output object.
 */
public class RunRobotExample {

    public static void main(String[] args) throws Exception {
        RobotServerStandIn standIn = null;
        String host = "localhost";
        int port;
        if (args.length == 2) {
            host = args[0];
            port = Integer.parseInt(args[1]);
        } else {
            standIn = new RobotServerStandIn();
            standIn.start(0);
            port = standIn.getPort();
        }
        try {
            RobotExecutor executor = RobotExecutor.getRobotExecutor(host, port);
            RQLObject input = new RQLObjectBuilder("Query")
                    .setAttribute("searchText", "robots")
                    .setAttribute("maxResults", 10L)
                    .setAttribute("since", new Date())
                    .toRQLObject();
            RQLResult result = executor.execute("library:/Search.robot", input);
            System.out.println("Execution " + result.getExecutionId() + " returned " + result.getOutputObjects());
        } finally {
            if (standIn != null) {
                standIn.stop();
            }
        }
    }
}
