/*
 * Checks, through Configurator and the definitions in configurationFiles.addable.xml, that a proxy
 * element under app is written when its key is true or a child is set, and that extraction reports
 * it back. Each test writes app.xml and a properties file into a fresh temporary directory, runs
 * the configurator with its output captured, and compares the result as text.
 */
package com.torvelia.configure;

import static com.torvelia.configure.Installations.file;
import static com.torvelia.configure.Installations.stdout;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An element that is added when asked for, with an attribute and a text of its own
 * (test definitions: configurationFiles.addable.xml).
 */
class AddableElementTest {
	private static final String DEFINITIONS_FILE = "configurationFiles.addable.xml";

	@TempDir
	Path dir;

	@Test
	void anElementIsAddedWhenItsKeyIsTrueOrAChildIsSet() throws Exception {
		// A true key alone yields the element with an empty host attribute and no text.
		assertEquals("<app><proxy host=\"\"/></app>", apply("app.proxy=true"));
		assertEquals("<app><proxy host=\"proxy.example\">via proxy</proxy></app>",
				apply("app.proxy.host=proxy.example", "app.proxy.note=via proxy"));
		// A key the definitions do not name leaves app.xml as it was.
		assertEquals("<app/>", apply("app.other=1"));
	}

	@Test
	void extractTellsWhetherTheElementIsThere() throws Exception {
		assertEquals(List.of("app.proxy=true", "app.proxy.host=proxy.example", "app.proxy.note=via proxy"),
				extract("<app><proxy host=\"proxy.example\">via proxy</proxy></app>"));
		// An absent element is reported as false, with no child keys.
		assertEquals(List.of("app.proxy=false"), extract("<app/>"));
	}

	private String apply(final String... settings) throws Exception {
		final Path app = file(dir, "app.xml", "<app/>");
		final Path properties = file(dir, "app.properties", settings);
		stdout(() -> Configurator.configure(new String[] { "-p", properties.toString() }, dir.toString(), DEFINITIONS_FILE, new HashMap<>()));
		final String text = Files.readString(app);
		assertTrue(text.startsWith("<?xml"), text);
		// Strips the XML declaration, then each line break together with the indentation around
		// it, so the text <app>, a line break, two spaces, <proxy/> compares as <app><proxy/>.
		return text.substring(text.indexOf("?>") + 2).replaceAll("\\s*\\n\\s*", "");
	}

	private List<String> extract(final String app) throws Exception {
		file(dir, "app.xml", app);
		final Path properties = dir.resolve("app.properties");
		stdout(() -> Configurator.extract(new String[] { "-x", properties.toString() }, dir.toString(), DEFINITIONS_FILE, new HashMap<>()));
		// Blank lines and lines starting with # are dropped, so only the key=value pairs are
		// compared.
		return Files.readAllLines(properties).stream().filter(line -> !line.isEmpty() && !line.startsWith("#"))
				.collect(Collectors.toList());
	}
}
