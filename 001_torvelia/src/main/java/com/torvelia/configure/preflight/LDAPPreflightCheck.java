/*
 * Pre-flight check for one LDAP directory, chosen by the postfix, that retries once per second
 * until a bind and its searches succeed or the retry count from this check's provider runs out.
 * Each attempt binds as the configured user and requires at least one group under the all-groups
 * filter. When a test user is configured, it also requires exactly one matching user and at least
 * one group for that user's distinguished name. Any exception from an attempt is wrapped in a
 * PreflightCheckExcpetion on the last attempt.
 */
package com.torvelia.configure.preflight;

import com.torvelia.configure.ConfigurationFile;

import java.io.IOException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.w3c.dom.Element;

public class LDAPPreflightCheck extends PreflightCheck {

    protected LDAPPreflightCheck(final ConfigurationFile configurationFile, final Element e) throws IOException {
        super(configurationFile, e);
    }

    @Override
    public void runCheck(final String postfix) throws PreflightCheckExcpetion, IOException {
        int timeout;
        try {
            // A retry count that cannot be parsed only prints a warning and is treated as 0, which
            // disables the check.
            timeout = Integer.parseInt(_configurationProvider.getValue(postfix));
        } catch (final NumberFormatException e) {
            System.out.println("WARNING: Unable to parse the timeout for LDAP pre-flight check for directory #" + postfix);
            timeout = 0;
        }
        if (timeout == 0) {
            return;
        }
        System.out.print("Running LDAP pre-flight check for directory #" + postfix + " ... ");
        // With a count of N, up to N+1 attempts run, one second apart; failures before the count
        // reaches 0 are swallowed and retried.
        while (true) {
            try {
                runCheckOnce(postfix);
                // An empty test user means only the group listing was verified, so the message
                // names the environment key that would turn on the user and membership lookups.
                if ("".equals(_configurationFile.getValue("ldap.check.testUser", postfix))) {
                    System.out.println("passed (without testing user-lookup nor group-membership lookup. If you are experiencing problems authenticating users, you can try to add a test username to use using the environment variable " + _configurationFile.getConfigurable("ldap.check.testUser").getConfigurationProvider().getKey(postfix) + ")");
                } else {
                    System.out.println("passed.");
                }
                break;
            } catch (final Exception e) {
                if (timeout == 0) {
                    System.out.println("failed.");
                    // The message names this check's own key so that it can be set to 0 to skip
                    // the check.
                    throw new PreflightCheckExcpetion("LDAP pre-flight check failed: " + e.getClass().getName() + " - " + e.getMessage() + "\n\n"
                            + "Please review your LDAP settings." + "\n\n"
                            + "If you think the LDAP settings are correct, and want to bypass this check, you can set the configuration variable " + _configurationProvider.getKey(postfix) + " to \"0\" (zero)."
                            , e);
                }
            } finally {
                // Counts down after every attempt; after a success the loop has already been left
                // by the break.
                timeout--;
            }
            try {
                Thread.sleep(1000);
            } catch (final InterruptedException e) {
            }
        }
    }

    /**
     * Reads every setting for the directory, binds, and runs up to three searches. Each failing
     * step throws a RuntimeException describing the search, so returning normally means the
     * attempt passed.
     */
    private void runCheckOnce(final String postfix) throws IOException {
        final String ldapAdServer = _configurationFile.getValue("ldap.directory.serverURL", postfix);
        final String ldapBindUserDN = _configurationFile.getValue("ldap.directory.userDn", postfix);
        // The password.file value is used when it is not null; otherwise the plain password is
        // read.
        String ldapBindUserPW = _configurationFile.getValue("ldap.directory.password.file", postfix);
        if (ldapBindUserPW == null) {
            ldapBindUserPW = _configurationFile.getValue("ldap.directory.password", postfix);
        }
        final String ldapUserSearchBase = _configurationFile.getValue("ldap.directory.userSearchBase", postfix);
        final String ldapUserSearchFilter = _configurationFile.getValue("ldap.directory.userSearchFilter", postfix);
        final String ldapGroupSearchBase = _configurationFile.getValue("ldap.directory.groupSearchBase", postfix);
        final String ldapGroupSearchFilter = _configurationFile.getValue("ldap.directory.groupSearchFilter", postfix);
        final String ldapAllGroupsSearchFilter = _configurationFile.getValue("ldap.directory.allGroupsFilter", postfix);
        // Only the exact string true selects subtree scope; any other value, including null,
        // searches one level.
        final boolean ldapGroupSearchSubtree = "true".equals(_configurationFile.getValue("ldap.directory.groupSearchSubtree", postfix));
        final boolean ldapUserSearchSubtree = "true".equals(_configurationFile.getValue("ldap.directory.userSearchSubtree", postfix));
        final String ldapReferral = _configurationFile.getValue("ldap.directory.referral", postfix);
        final String ldapTestUser = _configurationFile.getValue("ldap.check.testUser", postfix);

        final Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.REFERRAL, ldapReferral);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, ldapBindUserDN);
        env.put(Context.SECURITY_CREDENTIALS, ldapBindUserPW);
        // Uses simple bind through the JDK's LDAP context factory, and asks for the objectSID
        // attribute to be returned as bytes instead of a string.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ldapAdServer);
        env.put("java.naming.ldap.attributes.binary", "objectSID");

        final LdapContext ctx;
        try {
            // Creating the context performs the bind, so wrong credentials or an unreachable
            // server fail at this step.
            ctx = new InitialLdapContext(env, null);
        } catch (final NamingException e) {
            throw new RuntimeException("Error creating initial context: " + e.getMessage());
        }


        NamingEnumeration<SearchResult> groups = null;
        // This description is shared by both error messages of the all-groups search and is then
        // replaced for the user search.
        String searchDescription = "using the search base '" + ldapGroupSearchBase + "' and the all groups filter '" + ldapAllGroupsSearchFilter + "'. ";
        try {
            groups = ldapSearch(ctx, ldapGroupSearchBase, ldapAllGroupsSearchFilter, ldapGroupSearchSubtree);
        } catch (final NamingException e) {
            throw new RuntimeException("An error occurred while searching for all groups " + searchDescription +
                    e.getClass().getName() + ": " + e.getMessage());
        }
        // An empty all-groups result counts as a failure, since it cannot be told apart from a
        // wrong base or filter.
        if (!groups.hasMoreElements()) {
            throw new RuntimeException("No groups where found " + searchDescription +
                    " While this could be because there are no groups in the directory, it could also be an indication, that your configuration is wrong.\n\n");
        }

        // User and membership lookups run only when a test user is set. Every {0} in the user
        // filter is replaced by the test user name, so (uid={0}) with the test user admin becomes
        // (uid=admin).
        if (!"".equals(ldapTestUser)) {
            final String userSearchFilter = ldapUserSearchFilter.replaceAll("\\{0\\}", ldapTestUser);
            searchDescription = "the test user '" + ldapTestUser + "' combined with the user search filter '" + ldapUserSearchFilter + "' in the base '" + ldapUserSearchBase + "' ";
            NamingEnumeration<SearchResult> users = null;
            try {
                users = ldapSearch(ctx, ldapUserSearchBase, userSearchFilter, ldapUserSearchSubtree);
            } catch (final NamingException e) {
                throw new RuntimeException("An error occurred while searching for " + searchDescription +
                        e.getClass().getName() + ": " + e.getMessage());
            }
            if (!users.hasMoreElements()) {
                throw new RuntimeException("Searching for " + searchDescription + "yielded no result.");
            }
            SearchResult user = null;
            try {
                // Only the first result is read here; the check for a second result follows.
                user = users.next();
            } catch (final NamingException e) {
                throw new RuntimeException("An error occurred while processing the results for the search for " + searchDescription +
                        e.getClass().getName() + ": " + e.getMessage());
            }
            // The lookup must be unambiguous: a second result means the filter does not identify a
            // single user.
            if (users.hasMoreElements()) {
                throw new RuntimeException("The test user '" + ldapTestUser + "' combined with the user search filter '" + ldapUserSearchFilter +
                        "' in the base '" + ldapUserSearchBase + "' yielded more than one result.");
            }

            searchDescription = "group base '" + ldapGroupSearchBase + "' with the group search filter '" +
                    ldapGroupSearchFilter + "' combined with the user name '" + user.getNameInNamespace() + "'";
            // Here {0} is replaced by the user's full distinguished name, not by the test user
            // name, which suits filters such as (member={0}).
            final String groupSearchFilter = ldapGroupSearchFilter.replaceAll("\\{0\\}", user.getNameInNamespace());
            NamingEnumeration<SearchResult> userGroups = null;
            try {
                userGroups = ldapSearch(ctx, ldapGroupSearchBase, groupSearchFilter, ldapGroupSearchSubtree);
            } catch (final NamingException e) {
                throw new RuntimeException("Searching for the users groups with " + searchDescription + " failed. " +
                        e.getClass().getName() + ": " + e.getMessage());
            }
            // Finding no group for the user counts as a failure, because only a match shows that
            // the group filter works.
            if (!userGroups.hasMoreElements()) {
                throw new RuntimeException("The test user '" + ldapTestUser + "' is not a member of any group in the " + searchDescription + ". While this might be correct, the purpose of this test is to check, that the group search filter works.");
            }
        }
    }

    /**
     * Runs one search from the given base: subtree scope covers all descendants, while one-level
     * scope covers only the immediate children of the base.
     */
    private NamingEnumeration<SearchResult> ldapSearch(final DirContext ctx, final String ldapSearchBase, final String ldapSearchFilter, final boolean subTree) throws NamingException {
        final SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(subTree ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);
        return ctx.search(ldapSearchBase, ldapSearchFilter, searchControls);
    }
}
