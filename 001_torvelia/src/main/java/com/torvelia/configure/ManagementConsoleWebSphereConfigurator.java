/*
 * Applies the WebSphere Management Console definitions under a fixed root path, unless the
 * arguments only ask for help or markdown; no replacements are passed in either case.
 */
package com.torvelia.configure;

import java.util.HashMap;

import org.apache.commons.cli.ParseException;

public class ManagementConsoleWebSphereConfigurator {
	public static final String DEFINITIONS_FILE = "configurationFiles.managementConsoleWebSphere.xml";

	public static void main(final String[] args) throws ParseException {
		if (Configurator.printHelpOrMarkdown(args, DEFINITIONS_FILE, new HashMap<>())) {
			return;
		}

		final String path = "/kapow";

		try {
			Configurator.configure(args, path, DEFINITIONS_FILE, new HashMap<>());
		} catch (final ParseException e) {
			e.printStackTrace();
		}
	}
}
