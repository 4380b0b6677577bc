package com.torvelia.configure;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Small installations for the tests (a directory tree, a WAR, a directory server), and the programs
 * run as a user runs them.
 */
final class Installations {
	private Installations() {
	}

	/** Exit code and output (stdout and stderr) of a program run in a child JVM. */
	static final class Run {
		final int exitCode;
		final String output;

		Run(final int exitCode, final String output) {
			this.exitCode = exitCode;
			this.output = output;
		}
	}

	/**
	 * Runs a program in a child JVM, in the directory dir, with env added to the environment
	 * (without CATALINA_HOME).
	 */
	static Run run(final Path dir, final Map<String, String> env, final Class<?> program, final String... args)
			throws IOException, InterruptedException {
		final List<String> command = new ArrayList<>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), program.getName()));
		command.addAll(Arrays.asList(args));
		final ProcessBuilder processBuilder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
		processBuilder.environment().remove("CATALINA_HOME");
		processBuilder.environment().putAll(env);
		final Process process = processBuilder.start();
		final String output = new String(process.getInputStream().readAllBytes(), UTF_8);
		return new Run(process.waitFor(), output);
	}

	/** What a piece of code, run in this JVM, prints on stdout. */
	static String stdout(final Action action) throws Exception {
		final PrintStream out = System.out;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, UTF_8));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString(UTF_8);
	}

	interface Action {
		void run() throws Exception;
	}

	/** Writes a text file below dir, with its folders. */
	static Path file(final Path dir, final String name, final String... lines) throws IOException {
		final Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		return Files.write(file, Arrays.asList(lines));
	}

	static Properties load(final Path file) throws IOException {
		final Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(file)) {
			properties.load(reader);
		}
		return properties;
	}

	/** A Management Console WAR holding the files of the test resource folder war/. */
	static Path war(final Path dir, final String name) throws Exception {
		final Path source = Paths.get(Installations.class.getResource("war").toURI());
		final Path war = dir.resolve(name);
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(war));
				Stream<Path> files = Files.walk(source)) {
			for (final Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
				zip.putNextEntry(new ZipEntry(source.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		}
		return war;
	}

	static String entry(final Path war, final String name) throws IOException {
		try (ZipFile zip = new ZipFile(war.toFile())) {
			return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), UTF_8);
		}
	}

	/** Applies a properties file to a Management Console WAR, in this JVM. */
	static String applyToWar(final Path war, final Path properties) throws Exception {
		return stdout(() -> ManagementConsoleConfigurator.main(new String[] { "-w", war.toString(), "-p", properties.toString() }));
	}

	/**
	 * A directory on the loopback address: user alice, member of the group admins; binds as cn=admin
	 * with password secret.
	 */
	static InMemoryDirectoryServer directory() throws Exception {
		final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=admin", "secret");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		final InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		server.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		server.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice", "sn: Smith");
		server.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
		server.add("dn: cn=admins,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: admins",
				"member: uid=alice,ou=people,dc=example,dc=com");
		server.startListening();
		return server;
	}

	/**
	 * Management Console settings for a properties file: an H2 database, a mail password, and one
	 * LDAP directory on the given port. Lines added after these override them.
	 */
	static List<String> managementConsoleSettings(final String databaseUrl, final int ldapPort) {
		return new ArrayList<>(Arrays.asList(
				"mc.resource.driverclassname=org.h2.Driver",
				"mc.resource.url=" + databaseUrl,
				"mc.resource.username=sa",
				"mc.resource.check.timeout=1",
				"mc.mail.smtp.password=mailsecret",
				"mc.ldap.directories=1",
				"mc.ldap.directory.serverurl.1=ldap://127.0.0.1:" + ldapPort,
				"mc.ldap.directory.userdn.1=cn=admin",
				"mc.ldap.directory.password.1=secret",
				"mc.ldap.directory.usersearchbase.1=ou=people,dc=example,dc=com",
				"mc.ldap.directory.groupsearchbase.1=ou=groups,dc=example,dc=com",
				"mc.ldap.check.timeout.1=1"));
	}
}
