/*
 * Applies the robot file system definitions under the Tomcat directory named by CATALINA_HOME.
 */
package com.torvelia.configure;

import java.util.HashMap;

import org.apache.commons.cli.ParseException;

public class RobotFileSystemConfigurator {
	public static final String DEFINITIONS_FILE = "configurationFiles.robotfilesystem.xml";

	public static void main(final String[] args) throws ParseException {
		final String path = System.getenv("CATALINA_HOME");

		// Help and markdown are handled before the CATALINA_HOME check, so they work even when it
		// is unset; otherwise an unset or empty value ends the process with status 1.
		if (Configurator.printHelpOrMarkdown(args, DEFINITIONS_FILE, new HashMap<>())) {
			return;
		} else if ((path == null) || "".equals(path)) {
			System.err.println("CATALINA_HOME must be set in the environment");
			System.exit(1);
		}

		try {
			Configurator.configure(args, path, DEFINITIONS_FILE, new HashMap<>());
		} catch (final ParseException e) {
			e.printStackTrace();
		}
	}
}
