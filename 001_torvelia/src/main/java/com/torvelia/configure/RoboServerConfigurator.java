/*
 * Applies the RoboServer definitions, using the first command line argument as the root path (an
 * empty string when there are none), after help and markdown requests have had the chance to end
 * the run.
 */
package com.torvelia.configure;

import java.util.HashMap;

import org.apache.commons.cli.ParseException;

public class RoboServerConfigurator {
	public static final String DEFINITIONS_FILE = "configurationFiles.roboServer.xml";

	public static void main(final String[] args) throws ParseException {
		if (Configurator.printHelpOrMarkdown(args, DEFINITIONS_FILE, new HashMap<>())) {
			return;
		}

		final String path = args.length > 0 ? args[0] : "";

		try {
			Configurator.configure(args, path, DEFINITIONS_FILE, new HashMap<>());
		} catch (final ParseException e) {
			e.printStackTrace();
		}
	}
}
