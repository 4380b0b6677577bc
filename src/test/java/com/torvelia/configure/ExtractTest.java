/*
 * Exercises the configurator's extract mode (-x) and template mode (-t). It calls
 * ManagementConsoleConfigurator.main in this JVM through stdout and applyToWar, or in a child JVM
 * through run when the working directory matters. The round trip applies settings to one WAR,
 * extracts them, applies the extract to a second WAR built from the same resources, then extracts
 * again; equal lines show that nothing is lost or changed on the way. Each test keeps its files in
 * its own temporary folder, and the LDAP server from directory() is shut down in a finally block.
 */
package com.torvelia.configure;

import static com.torvelia.configure.Installations.applyToWar;
import static com.torvelia.configure.Installations.directory;
import static com.torvelia.configure.Installations.entry;
import static com.torvelia.configure.Installations.file;
import static com.torvelia.configure.Installations.managementConsoleSettings;
import static com.torvelia.configure.Installations.run;
import static com.torvelia.configure.Installations.stdout;
import static com.torvelia.configure.Installations.war;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvelia.configure.Installations.Run;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * Extracting the settings of a Management Console WAR (-x), and an empty template (-t).
 */
class ExtractTest {
	/**
	 * A fresh folder per test, so the WARs, properties files and extracted copies of one test
	 * never meet those of another.
	 */
	@TempDir
	Path dir;

	@Test
	void extractedSettingsApplyAgainWithTheSameResult() throws Exception {
		// The settings name this server's port and carry an LDAP check timeout of 1, so the LDAP
		// check runs during applyToWar and needs the server listening.
		final InMemoryDirectoryServer directory = directory();
		try {
			final Path first = war(dir, "first.war");
			final Path second = war(dir, "second.war");
			final Path settings = Files.write(dir.resolve("mc.properties"),
					managementConsoleSettings("jdbc:h2:mem:extract", directory.getListenPort()));

			applyToWar(first, settings);
			// Extracting into first.properties rather than mc.properties keeps the input file
			// intact. extract drops comment and blank lines, so headers naming first.war cannot
			// make the two lists differ.
			final List<String> extracted = extract(first, dir.resolve("first.properties"));
			// The second WAR is configured from the extract alone, so the equality below means the
			// extract holds every setting needed to reproduce the first configuration.
			applyToWar(second, dir.resolve("first.properties"));

			assertEquals(extracted, extract(second, dir.resolve("second.properties")));
			assertTrue(extracted.contains("mc.resource.url=jdbc:h2:mem:extract"), extracted.toString());
			assertTrue(extracted.contains("mc.ldap.directory.groupsearchbase.1=ou=groups,dc=example,dc=com"), extracted.toString());
			// No roles file was given, yet the roles setting still appears, with an empty value.
			assertTrue(extracted.contains("mc.roles.file="), extracted.toString());
			// stored encrypted in the WAR, extracted in plain
			assertFalse(entry(first, "META-INF/context.xml").contains("mailsecret"));
			assertTrue(extracted.contains("mc.mail.smtp.password=mailsecret"), extracted.toString());
		} finally {
			// shutDown(true) also closes open client connections; doing it in finally frees the
			// port even when an assertion fails.
			directory.shutDown(true);
		}
	}

	@Test
	void aTemplateNeedsNoWar() throws Exception {
		final Path template = dir.resolve("template.properties");
		// The WAR named with -w does not exist, so a passing run shows the template is written
		// without opening any WAR; stdout keeps the console output out of the test log.
		stdout(() -> ManagementConsoleConfigurator.main(new String[] { "-t", template.toString(), "-w", dir.resolve("none.war").toString() }));
		final String text = Files.readString(template);
		// Matching with CRLF on both sides checks that lines end in \r\n and that each line stands
		// whole, not as the tail of a longer key. The LDAP entries appear only as commented
		// examples with a <n> placeholder, alongside a count of 0.
		assertTrue(text.contains("\r\nmc.resource.validationquery=SELECT 1\r\n"), text);
		assertTrue(text.contains("\r\nmc.ldap.directories=0\r\n"), text);
		assertTrue(text.contains("\r\n# mc.ldap.directory.serverurl.<n>=ldap://localhost:389\r\n"), text);
		assertTrue(text.contains("\r\nmc.roles.file=\r\n"), text);
	}

	/** The copy is written to the working directory, so both runs are made in dir. */
	@Test
	void aChangedRolesFileIsCarriedOverInACopy() throws Exception {
		final Path changed = war(dir, "changed.war");
		final Path roles = file(dir, "roles.xml", "<roles><role name=\"custom\"/></roles>");
		// mc.roles.file holds the absolute path of roles.xml in dir, so the applied WAR takes that
		// file's content.
		applyToWar(changed, Files.write(dir.resolve("mc.properties"), List.of("mc.resource.driverclassname=org.h2.Driver",
				"mc.resource.url=jdbc:h2:mem:roles", "mc.resource.username=sa", "mc.roles.file=" + roles)));

		// A child JVM started in dir, so the relative name x.properties and the roles copy the
		// extraction writes both land in dir; run also drops any inherited CATALINA_HOME.
		final Run extract = run(dir, Map.of(), ManagementConsoleConfigurator.class, "-x", "x.properties", "-w", changed.toString());
		assertEquals(0, extract.exitCode, extract.output);
		// The extract names the roles file by its WAR-relative name, not the path first applied.
		// That is why the apply run below must also start in dir, so that this name resolves to
		// the copy.
		assertTrue(Files.readString(dir.resolve("x.properties")).contains("\r\nmc.roles.file=WEB-INF/roles.xml\r\n"));
		final Path fresh = war(dir, "fresh.war");
		final Run apply = run(dir, Map.of(), ManagementConsoleConfigurator.class, "-p", "x.properties", "-w", fresh.toString());
		assertEquals(0, apply.exitCode, apply.output);
		// Text equal to the original roles.xml shows the custom file survived the whole chain:
		// WAR, then copy, then fresh WAR.
		assertEquals(Files.readString(roles), entry(fresh, "WEB-INF/roles.xml"));
	}

	/** The settings lines of the extracted file, without comments and the headers that name the WAR. */
	private static List<String> extract(final Path war, final Path properties) throws Exception {
		// Runs -x in this JVM and discards what it prints.
		stdout(() -> ManagementConsoleConfigurator.main(new String[] { "-x", properties.toString(), "-w", war.toString() }));
		return Files.readAllLines(properties).stream().filter(line -> !line.isEmpty() && !line.startsWith("#"))
				.collect(Collectors.toList());
	}
}
