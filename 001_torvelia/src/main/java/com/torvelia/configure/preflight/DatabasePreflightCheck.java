/*
 * Pre-flight check that connects to the configured database and runs its validation query,
 * retrying once per second until it succeeds or the retry count is used up. The retry count is
 * this check's own provider value. The driver, URL, credentials and query are read from other keys
 * of the same configuration file, with the same postfix.
 */
package com.torvelia.configure.preflight;

import com.torvelia.configure.ConfigurationFile;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

public class DatabasePreflightCheck extends PreflightCheck {
    public DatabasePreflightCheck(final ConfigurationFile configurationFile, final Element e) throws IOException {
        super(configurationFile, e);
    }

    @Override
    public void runCheck(final String postfix) throws PreflightCheckExcpetion, IOException {
        // A value of 0 disables the check. For a positive N, up to N+1 attempts are made: with N =
        // 2, attempts run while the count is 2, 1 and 0, and only a failure seen at 0 is thrown.
        int timeout = Integer.parseInt(_configurationProvider.getValue(postfix));
        if (timeout == 0) {
            return;
        }
        final String driverClassName = _configurationFile.getValue("resource.driverClassName", postfix);
        final String databaseUrl = _configurationFile.getValue("resource.url", postfix);
        final String validationQuery = _configurationFile.getValue("resource.validationQuery", postfix);
        System.out.print("Running database pre-flight check ... ");
        while (true) {
            try {
                Class.forName(driverClassName);
                // The value under the password.file key is used whenever it is not null; otherwise
                // the plain password key is read.
                String databasePassword = _configurationFile.getValue("resource.password.file", postfix);
                if (databasePassword == null) {
                    databasePassword = _configurationFile.getValue("resource.password", postfix);
                }
                try (final Connection connection = DriverManager.getConnection(databaseUrl,
                        _configurationFile.getValue("resource.username", postfix), databasePassword);
                        final Statement statement = connection.createStatement()) {
                    statement.execute(validationQuery);
                }
                System.out.println("passed.");
                break;
            } catch (final ClassNotFoundException e) {
                if (timeout == 0) {
                    System.out.println("failed.");
                    throw new PreflightCheckExcpetion("Driver class not found, make sure the JDBC-driver is located in the folder" + "\n\n"
                            + "/usr/local/tomcat/lib/jdbc/" + "\n\n" + "Also make sure that the driver class-name is correct "
                            + "(currently set to: " + driverClassName + ")", e);
                }
            } catch (final SQLException e) {
                if (timeout == 0) {
                    System.out.println("failed.");
                    throw new PreflightCheckExcpetion("SQL connection problem, or problem running the validation query: " + e.getMessage() + "\n\n"
                            + "Make sure the connection URL you have given (" + databaseUrl + ") and the validation query (" + validationQuery + ") are correct."
                            + "\n\n", e);
                }
            } finally {
                // Counts down after each attempt, so a failure is rethrown only once the count has
                // reached 0.
                timeout--;
            }
            try {
                // Waits one second between attempts; an interrupt just ends the wait early.
                Thread.sleep(1000);
            } catch (final InterruptedException e) {
            }
        }
    }
}
