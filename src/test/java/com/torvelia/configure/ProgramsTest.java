/*
 * Runs each of four configuration programs against a small installation built by Installations,
 * then reads back what it wrote. The RoboServer and robot file system programs start in a child
 * JVM so that their environment can be set. The Management Console program runs in this JVM on a
 * WAR with a live LDAP server. The WebSphere definitions are parsed and applied directly, so that
 * a root below the temporary folder can be used.
 */
package com.torvelia.configure;

import static com.torvelia.configure.Installations.applyToWar;
import static com.torvelia.configure.Installations.directory;
import static com.torvelia.configure.Installations.entry;
import static com.torvelia.configure.Installations.file;
import static com.torvelia.configure.Installations.load;
import static com.torvelia.configure.Installations.managementConsoleSettings;
import static com.torvelia.configure.Installations.run;
import static com.torvelia.configure.Installations.stdout;
import static com.torvelia.configure.Installations.war;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvelia.configure.Installations.Run;
import com.torvelia.configure.provider.PropertiesConfigurationProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * One test for each of the four programs, on a small installation.
 */
class ProgramsTest {
	@TempDir
	Path dir;

	@Test
	void roboServerWritesTheEnvironmentOrTheArgumentsIntoTheFileBelowItsRoot() throws Exception {
		// port gets no input below, so it must come through unchanged.
		final Path file = file(dir, "conf/roboserver.properties", "managementConsole.url=http://old/", "port=50000");
		// The variable name is ROBOSERVER_ plus the key in upper case; the program gets dir as its
		// root and writes conf/roboserver.properties below it.
		final Run run = run(dir, Map.of("ROBOSERVER_MANAGEMENTCONSOLE_URL", "http://mc:8080/"),
				RoboServerConfigurator.class, dir.toString());
		assertEquals(0, run.exitCode, run.output);
		final Properties properties = load(file);
		assertEquals("http://mc:8080/", properties.getProperty("managementConsole.url"));
		assertEquals("50000", properties.getProperty("port"));

		// -g: the arguments, not the environment, are the input
		final Run fromArguments = run(dir, Map.of("ROBOSERVER_MANAGEMENTCONSOLE_URL", "http://mc:8080/"),
				RoboServerConfigurator.class, dir.toString(), "-g", "roboserver.managementconsole.url=http://other:8080/");
		assertEquals(0, fromArguments.exitCode, fromArguments.output);
		// The lower-case argument key still updates the mixed-case managementConsole.url in the
		// file.
		assertEquals("http://other:8080/", load(file).getProperty("managementConsole.url"));
	}

	@Test
	void managementConsoleChecksAndAppliesAPropertiesFileToTheWar() throws Exception {
		final InMemoryDirectoryServer directory = directory();
		try {
			final Path war = war(dir, "mc.war");
			final Path roles = file(dir, "roles.xml", "<roles><role name=\"custom\"/></roles>");
			final List<String> settings = managementConsoleSettings("jdbc:h2:mem:programs", directory.getListenPort());
			settings.add("mc.roles.file=" + roles);
			final Path properties = Files.write(dir.resolve("mc.properties"), settings);

			// The base check timeouts of 1 are in force, so both pre-flight checks run and print
			// their results into this output.
			final String output = applyToWar(war, properties);

			assertTrue(output.contains("database pre-flight check ... passed."), output);
			assertTrue(output.contains("LDAP pre-flight check for directory #1 ... passed"), output);
			final String context = entry(war, "META-INF/context.xml");
			assertTrue(context.contains("url=\"jdbc:h2:mem:programs\""), context);
			// Comparing with a fresh encryptPassword result relies on the same password always
			// giving the same stored text.
			assertTrue(context.contains("value=\"" + PasswordUtil.encryptPassword("mailsecret") + "\""), context);
			assertTrue(entry(war, "WEB-INF/ldap.xml").contains("groupSearchBase=\"ou=groups,dc=example,dc=com\""));
			// The roles file given by absolute path is copied into the WAR word for word.
			assertEquals(Files.readString(roles), entry(war, "WEB-INF/roles.xml"));
		} finally {
			directory.shutDown(true);
		}
	}

	/** Its root is the fixed /kapow, so its definitions are applied here below a root of the test's own. */
	@Test
	void webSphereDefinitionsApplyAPropertiesFileBelowTheRoot() throws Exception {
		final Path file = file(dir, "conf/managementConsole.xml",
				"<managementConsole><dataSource jndiName=\"jdbc/old\"/></managementConsole>");
		final Path properties = file(dir, "ws.properties", "websphere.datasource.jndiname=jdbc/new");
		stdout(() -> {
			// dir is passed as the root, so the definitions' conf path resolves below it; each
			// parsed file is then applied with applyChanges(false).
			for (final ConfigurationFile configurationFile : ConfigurationFile.parseConfigurationFiles(dir.toString(),
					ManagementConsoleWebSphereConfigurator.DEFINITIONS_FILE, false,
					configurable -> new PropertiesConfigurationProvider(configurable, properties.toString()), new HashMap<>())) {
				configurationFile.applyChanges(false);
			}
		});
		assertTrue(Files.readString(file).contains("<dataSource jndiName=\"jdbc/new\"/>"));
	}

	@Test
	void robotFileSystemWritesTheEnvironmentBelowCatalinaHome() throws Exception {
		final Path file = file(dir, "conf/robotfilesystem.properties", "robots.directory=/old");
		// run removes any inherited CATALINA_HOME before adding this one, so the program writes
		// below dir.
		final Run run = run(dir, Map.of("CATALINA_HOME", dir.toString(), "ROBOTFILESYSTEM_ROBOTS_DIRECTORY", "/data/robots"),
				RobotFileSystemConfigurator.class);
		assertEquals(0, run.exitCode, run.output);
		assertEquals("/data/robots", load(file).getProperty("robots.directory"));
	}
}
