/*
 * Builds PreflightCheck configurables from the Management Console definitions with a properties
 * provider, runs them directly and catches what they print. check() writes the base settings plus
 * overriding lines, parses the definitions and returns the configurable stored under the timeout
 * key, which is itself the check. runCheck takes the directory number as postfix, empty for the
 * database. The tests cover the skip at timeout 0, a retry that succeeds and the messages of
 * failed checks.
 */
package com.torvelia.configure;

import static com.torvelia.configure.Installations.directory;
import static com.torvelia.configure.Installations.managementConsoleSettings;
import static com.torvelia.configure.Installations.stdout;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvelia.configure.preflight.PreflightCheck;
import com.torvelia.configure.preflight.PreflightCheckExcpetion;
import com.torvelia.configure.provider.PropertiesConfigurationProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * The database and LDAP checks of the Management Console definitions. A timeout of N makes N + 1
 * attempts, one second apart.
 */
class PreflightCheckTest {
	@TempDir
	Path dir;

	@Test
	void aTimeoutOfZeroSkipsTheCheck() throws Exception {
		// The unknown JDBC scheme would fail any attempt, so empty output proves that no attempt
		// was made.
		final String output = stdout(() -> databaseCheck("jdbc:nosuch:db", "mc.resource.check.timeout=0").runCheck(""));
		assertTrue(output.isEmpty(), output);
	}

	@Test
	void theDatabaseCheckRetriesUntilTheDatabaseIsThere() throws Exception {
		final String database = "jdbc:h2:" + dir.resolve("late");
		// H2 loaded beforehand, so that the first attempt comes well before the database
		DriverManager.getConnection("jdbc:h2:mem:", "sa", "").close();
		// Creates the file database half a second after it starts, between the first and second
		// attempt.
		final Thread creator = new Thread(() -> {
			try {
				Thread.sleep(500);
				DriverManager.getConnection(database, "sa", "").close();
			} catch (final Exception e) {
				throw new IllegalStateException(e);
			}
		});
		creator.start();
		final long start = System.nanoTime();
		// IFEXISTS=TRUE stops H2 from creating the database, so attempts fail until the creator
		// has made it. With the base timeout of 1 there are two attempts, at about 0 s and 1 s.
		final String output = stdout(() -> databaseCheck(database + ";IFEXISTS=TRUE").runCheck(""));
		// Waits for the creator, so the database exists and the thread has finished before the
		// assertions.
		creator.join();
		assertTrue(output.endsWith("passed.\n"), output);
		// 900 ms rather than a full second leaves slack for timer jitter while still proving that
		// the pass came from the retry.
		assertTrue(System.nanoTime() - start >= 900_000_000L, "passed without a retry");
	}

	@Test
	void theDatabaseCheckFailsWithItsMessageOnAWrongUrl() throws Exception {
		// No database file exists at none, and IFEXISTS forbids creating it, so both attempts
		// fail.
		final PreflightCheck check = databaseCheck("jdbc:h2:" + dir.resolve("none") + ";IFEXISTS=TRUE");
		final PreflightCheckExcpetion failure = assertThrows(PreflightCheckExcpetion.class, () -> stdout(() -> check.runCheck("")));
		assertTrue(failure.getMessage().startsWith("SQL connection problem"), failure.getMessage());
		assertTrue(failure.getMessage().contains("(jdbc:h2:" + dir.resolve("none") + ";IFEXISTS=TRUE)"), failure.getMessage());
	}

	@Test
	void theLdapCheckFindsTheTestUserAndItsGroupsOrFailsOnAWrongSearchBase() throws Exception {
		final InMemoryDirectoryServer directory = directory();
		try {
			// Postfix 1 selects directory #1, and alice is the user that directory() adds as a
			// member of admins.
			final String output = stdout(() -> ldapCheck(directory, "mc.ldap.check.testuser.1=alice").runCheck("1"));
			assertTrue(output.endsWith("#1 ... passed.\n"), output);

			final PreflightCheck wrongBase = ldapCheck(directory, "mc.ldap.directory.groupsearchbase.1=ou=nothing,dc=example,dc=com");
			final PreflightCheckExcpetion failure = assertThrows(PreflightCheckExcpetion.class, () -> stdout(() -> wrongBase.runCheck("1")));
			assertTrue(failure.getMessage().contains("search base 'ou=nothing,dc=example,dc=com'"), failure.getMessage());
			// The message names the full variable, number included, whose value 0 skips this
			// check.
			assertTrue(failure.getMessage().contains("configuration variable mc.ldap.check.timeout.1 to \"0\""), failure.getMessage());
		} finally {
			directory.shutDown(true);
		}
	}

	private PreflightCheck databaseCheck(final String url, final String... settings) throws Exception {
		return check(0, "resource.check.timeout", managementConsoleSettings(url, 389), settings);
	}

	private PreflightCheck ldapCheck(final InMemoryDirectoryServer directory, final String... settings) throws Exception {
		return check(1, "ldap.check.timeout", managementConsoleSettings("jdbc:h2:mem:ldap", directory.getListenPort()), settings);
	}

	/** The check of a file of the Management Console definitions, reading a properties file (no WAR). */
	private PreflightCheck check(final int file, final String key, final List<String> settings, final String... more) throws Exception {
		// Appended after the base lines, these override them; the settings list is changed in
		// place.
		settings.addAll(List.of(more));
		final Path properties = Files.write(dir.resolve("mc.properties"), settings);
		final List<ConfigurationFile> configurationFiles = ConfigurationFile.parseConfigurationFiles("",
				ManagementConsoleConfigurator.DEFINITIONS_FILE, false,
				configurable -> new PropertiesConfigurationProvider(configurable, properties.toString()), Map.of("warfile", "mc.war"));
		// Index 0 holds the database settings and index 1 the LDAP ones.
		return (PreflightCheck) configurationFiles.get(file).getConfigurable(key);
	}
}
