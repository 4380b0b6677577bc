/*
 * Exercises the configurator entry points other than applying settings: help text, the markdown
 * listing of variables, and the failures that end with exit code 1. Calls through stdout return
 * what a main method prints, while calls through run return the exit code and output together.
 * Every run call here passes an empty environment map. Several checks confirm that the war file or
 * directory is left untouched.
 */
package com.torvelia.configure;

import static com.torvelia.configure.Installations.file;
import static com.torvelia.configure.Installations.run;
import static com.torvelia.configure.Installations.stdout;
import static com.torvelia.configure.Installations.war;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvelia.configure.Installations.Run;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The commands besides applying: help, markdown, and what ends a program with exit code 1.
 */
class CommandsTest {
	@TempDir
	Path dir;

	@Test
	void helpPrintsTheOptionsOrTheManagementConsoleUsage() throws Exception {
		final String options = stdout(() -> RoboServerConfigurator.main(new String[] { "-h" }));
		assertTrue(options.contains("-p,--use-properties <arg>"), options);
		assertTrue(options.contains("-m,--markdown"), options);

		final String usage = stdout(() -> ManagementConsoleConfigurator.main(new String[] { "-h" }));
		// The Management Console usage shows both forms, extracting with -x and applying with -p,
		// and each needs -w with a war path.
		assertTrue(usage.contains("-x <target configuration file> -w <path to war file>"), usage);
		assertTrue(usage.contains("-p <source configuration file> -w <path to war file>"), usage);
	}

	@Test
	void markdownListsTheVariables() throws Exception {
		final String markdown = stdout(() -> ManagementConsoleWebSphereConfigurator.main(new String[] { "-m" }));
		// The exact text is checked: a heading with the variable in backquotes and its default,
		// then its description line.
		assertEquals("### `WEBSPHERE_DATASOURCE_JNDINAME`  (default: jdbc/managementConsole)\n"
				+ "JNDI name of the data source that the Management Console uses\n", markdown);

		final Path war = war(dir, "mc.war");
		final byte[] before = Files.readAllBytes(war);
		final Run managementConsole = run(dir, Map.of(), ManagementConsoleConfigurator.class, "-m", "-w", war.toString());
		assertEquals(0, managementConsole.exitCode, managementConsole.output);
		assertTrue(managementConsole.output.contains("### `MC_RESOURCE_URL`"), managementConsole.output);
		// Listing the variables with -m must leave the war byte for byte as it was.
		assertArrayEquals(before, Files.readAllBytes(war));
	}

	@Test
	void aMissingRequiredValueListsTheVariablesAndExits1() throws Exception {
		final Path war = war(dir, "mc.war");
		final byte[] before = Files.readAllBytes(war);
		final Run fromEnvironment = run(dir, Map.of(), ManagementConsoleConfigurator.class, "-w", war.toString());
		assertEquals(1, fromEnvironment.exitCode, fromEnvironment.output);
		// With an empty environment the required MC_RESOURCE_URL is missing, so the program prints
		// an error followed by the variable list and leaves the war unchanged.
		assertTrue(fromEnvironment.output.contains("ERROR: MC_RESOURCE_URL must be set in the environment."), fromEnvironment.output);
		assertTrue(fromEnvironment.output.contains("[X] MC_RESOURCE_URL JDBC URL of the database"), fromEnvironment.output);
		assertTrue(fromEnvironment.output.contains("[ ] MC_LDAP_DIRECTORY_SERVERURL_N"), fromEnvironment.output);
		assertArrayEquals(before, Files.readAllBytes(war));

		final Path properties = file(dir, "rs.properties", "roboserver.other=1");
		final Run fromProperties = run(dir, Map.of(), RoboServerConfigurator.class, dir.toString(), "-p", properties.toString());
		assertEquals(1, fromProperties.exitCode, fromProperties.output);
		// When reading from a properties file, the error names the property key, while the list
		// still shows the variable form, ROBOSERVER_MANAGEMENTCONSOLE_URL.
		assertTrue(fromProperties.output.contains(
				"ERROR: roboserver.managementconsole.url must be set in the provided properties file."), fromProperties.output);
		assertTrue(fromProperties.output.contains("[X] ROBOSERVER_MANAGEMENTCONSOLE_URL"), fromProperties.output);
	}

	@Test
	void robotFileSystemWithoutCatalinaHomeExits1() throws Exception {
		final Run run = run(dir, Map.of(), RobotFileSystemConfigurator.class);
		assertEquals(1, run.exitCode, run.output);
		assertEquals("CATALINA_HOME must be set in the environment", run.output.trim());
		// The failure message is the whole output, and no conf directory appears under dir.
		assertFalse(Files.exists(dir.resolve("conf")));
	}
}
