/*
 * Entry point for a Management Console WAR. It adds a Tomcat path option and a WAR path option to
 * the shared command line options. It then does one of four things: extracts a properties file,
 * prints usage text, prints markdown, or applies a configuration. The -c value, or CATALINA_HOME
 * without it, becomes the root path, and the WAR location is handed to the definitions as the
 * replacement named warfile.
 */
package com.torvelia.configure;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class ManagementConsoleConfigurator {
	public static final String DEFINITIONS_FILE = "configurationFiles.managementConsole.xml";

	public static void main(final String[] args) throws ParseException {

		// These are the options Configurator keeps and reuses, so -c and -w must be added before
		// any parse, including the parses inside extract and configure, or those calls would not
		// accept them.
		final Options options = Configurator.getOptions();
		options.addOption(new Option("c", "catalina-home", true,
				"path to Tomcat (default: ${CATALINA_HOME}"));
		options.addOption(new Option("w", "war-file", true,
				"path of the war file containing Management Console"));

		final CommandLine commandLine = Configurator.parseArguments(args);
		final String path;
		path = commandLine.getOptionValue('c', System.getenv("CATALINA_HOME"));

		final Map<String, String> replacements = new HashMap<>();
		// Without -w, the WAR path defaults to ROOT.war under the Tomcat webapps directory.
		replacements.put("warfile", commandLine.getOptionValue('w', "/usr/local/tomcat/webapps/ROOT.war"));

		// Extraction takes precedence. The usage text for -h and the markdown for -m are printed
		// only when neither -x nor -t was given.
		if (Configurator.extract(args, path, DEFINITIONS_FILE, replacements)) {
			return;
		} else if (commandLine.hasOption('h')) {
			System.out
					.println("\nCommand line tool to extract or apply a configuration from a Management Console WAR file.\n");
			System.out.println("Usage: java -jar Configurator.jar <OPTIONS>\n");

			System.out
					.println("To extract a configuration from a Management Console WAR:");
			System.out
					.println("java -jar Configurator.jar -x <target configuration file> -w <path to war file>\n");
			System.out.println("To generate an empty template configuration file:");
			System.out.println("java -jar Configurator.jar -t <target configuration file>\n");

			System.out
					.println("To apply a configuration to a Management Console WAR file:");
			System.out
					.println("java -jar Configurator.jar -p <source configuration file> -w <path to war file>\n");
		} else if (commandLine.hasOption('m')) {
			ConfigurationFile.printMarkdown(DEFINITIONS_FILE, replacements);
		} else {
			// Any other arguments, including none at all, apply a configuration read from the
			// environment, a properties file or -g values.
			Configurator.configure(args, path, DEFINITIONS_FILE, replacements);
		}
	}
}
