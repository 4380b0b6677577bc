package com.torvelia.configure;

import com.torvelia.configure.preflight.PreflightCheckExcpetion;
import com.torvelia.configure.provider.ConfigurationProviderFactory;
import com.torvelia.configure.provider.EnvironmentConfigurationProvider;
import com.torvelia.configure.provider.PropertiesConfigurationProvider;
import com.torvelia.configure.provider.PropertiesOutputConfigurationProvider;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.FileSystem;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.xml.sax.SAXException;

/**
 * The class {@link Configurator} contains static methods used by this tool.
 */
public class Configurator {
	/**
	 * The command line options, built once by {@link #getOptions()} and
	 * shared by all callers, so that options added by a caller are kept.
	 */
	private static Options options;

	/**
	 * Parse the command line arguments
	 * 
	 * @param args
	 *            the arguments passed to this tool
	 * @return the parsed arguments
	 * @throws ParseException
	 *             if there is an error parsing the arguments
	 */
	public static CommandLine parseArguments(final String[] args)
			throws ParseException {
		// Parsing uses the shared options, so options a caller added through getOptions()
		// beforehand (such as -c and -w) are accepted instead of being rejected as unrecognized.
		final Options options = getOptions();
		final CommandLineParser commandLineParser = new DefaultParser();
		return commandLineParser.parse(options, args);
	}

	/**
	 * @return the command line options
	 */
	public static Options getOptions() {
		// Options are built only once. Every later call returns the same instance, including any
		// options callers have added to it.
		if (options != null) {
			return options;
		}
		options = new Options();
		// Options in one OptionGroup are mutually exclusive, so parsing throws if more than one of
		// -x, -t, -h and -m is given.
		OptionGroup optionGroup = new OptionGroup();
		optionGroup.addOption(new Option("x", "extract", true,
				"Extract a properties file based on your current installation. Remember to use the options (-t and -c) to set paths."));
		optionGroup
				.addOption(new Option(
						"t",
						"template",
						true,
						"Create an empty properties file containing only default values."));
		optionGroup.addOption(new Option("h", "help", false, "Help"));
		optionGroup.addOption(new Option("m", "markdown", false,
				"Print markdown"));
		options.addOptionGroup(optionGroup);

		// The second group picks the input source, and at most one of -e, -p and -g may be given.
		optionGroup = new OptionGroup();
		optionGroup.addOption(new Option("e", "use-environment", false,
				"Use environment as input (default)"));
		optionGroup.addOption(new Option("p", "use-properties", true,
				"Use this properties file as input"));
		optionGroup.addOption(new Option("g", "use-arguments", true,
				"Use command line arguments here as input"));
		options.addOptionGroup(optionGroup);

		return options;
	}

	/**
	 * @param args
	 *            the command line arguments
	 * @param rootPath
	 *            the path from where we should extract the configuration
	 * @param definitionsFile
	 *            the xml file containing the definitions of the configurable
	 *            artifacts
	 * @param replacements
	 *            the replacements
	 * @return true, if this method actually completed extracting a
	 *         configuration.
	 * @throws ParseException
	 *             if an error occurs parsing the command line arguments
	 */
	public static boolean extract(final String[] args, final String rootPath,
			final String definitionsFile, final Map<String, String> replacements)
			throws ParseException {
		final CommandLine commandLine = parseArguments(args);
		// When neither -x nor -t is given, nothing is done and false is returned, so the caller
		// can go on to help or configure.
		if (commandLine.hasOption("x") || commandLine.hasOption("t")) {
			try {
				final String outputPropertiesFile;
				// -x and -t share a group, so only one of them can be set here.
				if (commandLine.hasOption("t")) {
					outputPropertiesFile = commandLine.getOptionValue('t');
				} else {
					outputPropertiesFile = commandLine.getOptionValue('x');
				}
				final List<ConfigurationFile> configurationFiles = ConfigurationFile
						.parseConfigurationFiles(
								rootPath,
								definitionsFile,
								true,
								configurable -> new PropertiesOutputConfigurationProvider(
										configurable), replacements);
				final BufferedWriter output = new BufferedWriter(
						new FileWriter(outputPropertiesFile));
				System.out
						.println("Attempting to extract configuration from previous installation located at "
								+ rootPath + " ...\n");
				for (final ConfigurationFile configurationFile : configurationFiles) {
					System.out.print(configurationFile.getSourceFileName()
							+ " ...");
					// The second argument is true only when an empty template (-t) is requested.
					configurationFile
							.extractConfiguration(output, commandLine.hasOption('t'));
					System.out.print("\n");
				}
				output.close();
				System.out.println("... done");
				// The file systems collected in ConfigurationFile.fileSystems are closed only
				// after every configuration file has been processed, and then forgotten, so that
				// a later run in the same JVM opens them anew.
				for (final FileSystem fileSystem : ConfigurationFile.fileSystems.values()) {
					fileSystem.close();
				}
				ConfigurationFile.fileSystems.clear();
				return true;
			} catch (final Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
		}
		return false;
	}

	/**
	 * @param args
	 *            the command line arguments
	 * @param rootPath
	 *            the path where we should apply to apply the configuration
	 * @param definitionsFile
	 *            the xml file containing the definitions of the configurable
	 *            artifacts
	 * @param replacements
	 *            the replacements
	 * @throws ParseException
	 *             if an error occurs parsing the command line arguments
	 */
	public static void configure(final String[] args, final String rootPath,
			final String definitionsFile, final Map<String, String> replacements)
			throws ParseException {
		final CommandLine commandLine = parseArguments(args);
		try {
			final ConfigurationProviderFactory configurationProviderFactory;
			// Without -p or -g, the environment is the input, which matches -e being the default.
			// Each -g value is one key=value line, with the keys of a properties file.
			if (commandLine.hasOption("p")) {
				configurationProviderFactory = file -> new PropertiesConfigurationProvider(
						file, commandLine.getOptionValue('p'));
			} else if (commandLine.hasOption("g")) {
				final Properties arguments = new Properties();
				for (final String argument : commandLine.getOptionValues('g')) {
					arguments.load(new StringReader(argument));
				}
				configurationProviderFactory = file -> new PropertiesConfigurationProvider(
						file, arguments);
			} else {
				configurationProviderFactory = file -> new EnvironmentConfigurationProvider(
						file);
			}

			final List<ConfigurationFile> configurationFiles = ConfigurationFile
					.parseConfigurationFiles(rootPath, definitionsFile, false, configurationProviderFactory, replacements);

			// Every file is checked, even after an earlier failure, because checkRequired() is
			// evaluated before the short-circuiting ok. All missing values are therefore reported
			// in one run.
			boolean ok = true;
			for (final ConfigurationFile configurationFile : configurationFiles) {
				ok = configurationFile.checkRequired() && ok;
			}
			// Nothing has been changed yet, because applyChanges only runs after all the checks
			// have passed.
			if (!ok) {
				ConfigurationFile.printHelp(definitionsFile, replacements);
				System.exit(1);
			}

			for (final ConfigurationFile configurationFile : configurationFiles) {
				configurationFile
						.applyChanges(configurationProviderFactory.create(null).isDocker());
			}
			for (final FileSystem fileSystem : ConfigurationFile.fileSystems.values()) {
				fileSystem.close();
			}
			ConfigurationFile.fileSystems.clear();
		} catch (IOException | SAXException | ParserConfigurationException
				| TransformerException | XPathExpressionException
				| ClassNotFoundException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (final PreflightCheckExcpetion preflightCheckExcpetion) {
			System.err.println("Pre-flight check failed:\n"
					+ preflightCheckExcpetion.getMessage());
			System.err.println("\nThis container will exit.");
			System.exit(1);
		} catch (final Exception e) {
			System.err.println("Parsing problem: " + e.getMessage());
			System.err.println("\nThis container will exit.");
			System.exit(1);
		}
	}

	/**
	 * @param args
	 *            the command line arguments
	 * @param definitionsFileName
	 *            the xml file containing the definitions of the configurable
	 *            artifacts
	 * @param replacements
	 *            the replacements
	 * @return true, if we printed help or markdown
	 * @throws ParseException
	 *             if an error occurs parsing the command line arguments
	 */
	static boolean printHelpOrMarkdown(final String[] args,
			final String definitionsFileName, final Map<String, String> replacements) throws ParseException {
		final CommandLine commandLine = parseArguments(args);
		// With no arguments, neither help nor markdown is printed, so callers go on to configure.
		if (args.length > 0) {
			if (commandLine.hasOption('h')) {
				final HelpFormatter helpFormatter = new HelpFormatter();
				// The help lists the shared options, including any that callers have added.
				helpFormatter.printHelp("java -jar Configurator.jar",
						getOptions());
				return true;
			} else if (commandLine.hasOption('m')) {
				ConfigurationFile.printMarkdown(definitionsFileName, replacements);
				return true;
			}
		}
		return false;
	}
}
