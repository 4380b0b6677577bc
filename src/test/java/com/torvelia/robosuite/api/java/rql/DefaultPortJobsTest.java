/*
 * Checks that the health check program and the default robot executor both reach a robot server on
 * the loopback default port. The test first makes sure the port is free and expects the health
 * check to fail with exit code 1. It then starts a RobotServerStandIn on that port, expects exit
 * code 0, and runs an echo robot through the default executor.
 */
package com.torvelia.robosuite.api.java.rql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.torvelia.healthcheck.RoboServerHealthCheck;
import com.torvelia.robosuite.api.java.rql.construct.RQLObject;
import com.torvelia.robosuite.api.java.rql.construct.RQLObjects;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import stub.robotserver.RobotServerStandIn;

/**
 * The health check and the default engine name localhost:50000 themselves (in code and in
 * default-engine-deploy.xml), so these run the stand-in on that port; skipped when it is taken.
 */
class DefaultPortJobsTest {

    /**
     * Runs the health check class in a separate JVM with this test's class path and returns its
     * exit status, so only the exit code is judged.
     */
    private static int healthCheck() throws IOException, InterruptedException {
        Process process = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), RoboServerHealthCheck.class.getName())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A health check still running after 30 seconds is killed and fails the test, so a hung
        // check cannot stall the build.
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("health check did not end");
        }
        return process.exitValue();
    }

    @Test
    void healthCheckAndDefaultEngineReachTheServerOnLocalhost50000() throws Exception {
        // Binding the port briefly shows that it is free; try-with-resources closes the socket at
        // once so the server can take the port.
        try (ServerSocket probe = new ServerSocket(RobotServerStandIn.DEFAULT_PORT, 1, InetAddress.getLoopbackAddress())) {
            // free
        } catch (IOException e) {
            assumeTrue(false, "port 50000 is taken");
        }
        // Nothing listens yet, so the health check must report failure.
        assertEquals(1, healthCheck());

        RobotServerStandIn server = new RobotServerStandIn();
        server.start(RobotServerStandIn.DEFAULT_PORT);
        try {
            assertEquals(0, healthCheck());

            // The assertion expects Echo.robot to return the single input object unchanged.
            RQLObject input = new RQLObjectBuilder("In").setAttribute("x", 1L).toRQLObject();
            assertEquals(new RQLObjects(input),
                    RobotExecutor.getRobotExecutor().execute("library:/Echo.robot", input).getOutputObjects());
        } finally {
            // Stopping in finally releases the port even when an assertion above fails.
            server.stop();
        }
    }
}
