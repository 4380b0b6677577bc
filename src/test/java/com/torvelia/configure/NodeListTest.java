/*
 * Applies LDAP directory counts to a WAR and reads back every serverURL attribute of
 * WEB-INF/ldap.xml in document order. Applying the same file twice checks that the directory list
 * is rebuilt rather than appended to, and a count of 0 checks that every entry goes.
 */
package com.torvelia.configure;

import static com.torvelia.configure.Installations.applyToWar;
import static com.torvelia.configure.Installations.entry;
import static com.torvelia.configure.Installations.managementConsoleSettings;
import static com.torvelia.configure.Installations.war;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The LDAP directories of the Management Console: one copy of the template's directory element
 * for each, numbered from 1.
 */
class NodeListTest {
	@TempDir
	Path dir;

	@Test
	void directoriesAreMadeFromTheTemplateOncePerCount() throws Exception {
		final Path war = war(dir, "mc.war");
		final List<String> settings = managementConsoleSettings("jdbc:h2:mem:nodes", 389);
		// Later lines override earlier ones. These turn the count from 1 to 2 and every check
		// timeout to 0, which skips the checks, so port 389 and host second are never contacted.
		settings.addAll(List.of("mc.resource.check.timeout=0", "mc.ldap.directories=2", "mc.ldap.check.timeout.1=0",
				"mc.ldap.check.timeout.2=0", "mc.ldap.directory.serverurl.2=ldap://second:389"));
		final Path properties = Files.write(dir.resolve("mc.properties"), settings);

		applyToWar(war, properties);
		applyToWar(war, properties);
		assertEquals(List.of("ldap://127.0.0.1:389", "ldap://second:389"), serverUrls(war));

		// Appended last, this count of 0 overrides the 2 above.
		Files.write(properties, List.of("mc.ldap.directories=0"), StandardOpenOption.APPEND);
		applyToWar(war, properties);
		assertEquals(List.of(), serverUrls(war));
	}

	private static List<String> serverUrls(final Path war) throws Exception {
		final List<String> serverUrls = new ArrayList<>();
		// Each find moves on to the next serverURL attribute, so the list keeps the order of
		// ldap.xml.
		final Matcher matcher = Pattern.compile("serverURL=\"([^\"]*)\"").matcher(entry(war, "WEB-INF/ldap.xml"));
		while (matcher.find()) {
			serverUrls.add(matcher.group(1));
		}
		return serverUrls;
	}
}
