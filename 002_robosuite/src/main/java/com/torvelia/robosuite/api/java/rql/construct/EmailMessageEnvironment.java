package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

/**
 * A message environment given by an email address and a mail server.
 *
 */
public class EmailMessageEnvironment implements MessageEnvironment {
    private static final long serialVersionUID = -9190283915809785168L;

    private final String _emailAddress;
    private final String _mailServer;

    /**
     * Constructor
     * @param emailAddress the email address.
     * @param mailServer the mail server.
     */
    public EmailMessageEnvironment(String emailAddress, String mailServer) {
        // Either value may be null and is stored as given.
        _emailAddress = emailAddress;
        _mailServer = mailServer;
    }

    /**
     * Get the email address.
     */
    public String getEmailAddress() {
        return _emailAddress;
    }

    /**
     * Get the mail server.
     */
    public String getMailServer() {
        return _mailServer;
    }

    /**
     * Compare two things for equality.
     * @return <code>true</code> if this is that;
     *         <code>false</code> otherwise.
     **/
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The class is not final, so instanceof also accepts subclass instances as equal when both
        // fields match.
        if (!(obj instanceof EmailMessageEnvironment)) {
            return false;
        }
        EmailMessageEnvironment other = (EmailMessageEnvironment) obj;
        return
            EqualsUtil.equal(this.getEmailAddress(), other.getEmailAddress())
            && EqualsUtil.equal(this.getMailServer(), other.getMailServer());
    }

    /**
     * Get a hash code.
     * @return the hash code
     **/
    public int hashCode() {
        // The two hashes are XORed, so swapping the address and the server gives the same hash,
        // and equal strings in both fields cancel to 0.
        return
            HashCodeUtil.hashCode(this.getEmailAddress()) ^
            HashCodeUtil.hashCode(this.getMailServer());
    }
    
    /**
     * Get a String representation.
     *
     **/
    public String toString() {
        return
            ("EmailMessageEnvironment(emailAddress=" + this.getEmailAddress() + ", mailServer=" + this.getMailServer()
                + ')');
    }

}
