/*
 * Base for requests that carry the client's host name and IP address plus an optional username and
 * password. Constructors either take the address as given or look it up from the local host
 * through getClientAddress, and only the protected four-argument one sets credentials. equals,
 * hashCode and toString use the host name and IP address on top of the superclass result, so
 * credentials play no part in equality.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import com.torvelia.robosuite.api.java.util.Debug;
import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

public abstract class RQLRequest extends RQLConstruct {
    private static final long serialVersionUID = -4792172482244496223L;

    public static final String AUTHENTICATION_ENABLED_PREFIX = "Authentication Enabled. ";
    public static final String TRIAL_VERSION_LIMITATION_PREFIX = "Trial version limitation. ";

    private static final Debug _DEBUG = Debug.getDebug(RQLRequest.class);

    private final String _username;
    private final String _password;
    private final String _hostName;
    private final String _ipAddress;

	private static ClientAddress getClientAddress() {
		// If the local host lookup fails, both values stay null, and the failure is logged only
		// when debugging is on.
		String ipAddress = null;
		String hostName = null;
		try {
			final InetAddress localhost = InetAddress.getLocalHost();
			ipAddress = localhost.getHostAddress();
			hostName = localhost.getHostName();
		} catch (UnknownHostException e) {
			if (_DEBUG.isOn()) {
				_DEBUG.log("Unable to look up local host name", e);
			}
		}
        return new ClientAddress(hostName, ipAddress);
    }

	protected RQLRequest() {
		// Always looks up the local address and carries no credentials.
		final ClientAddress address = getClientAddress();
		_ipAddress = address.getIpAddress();
		_hostName = address.getHostName();
		_username = null;
		_password = null;
	}

    /**
     * Creates a request without credentials.
     */
	RQLRequest(final String hostName, final String ipAddress) {
		// Unlike the four-argument constructor, this one keeps null values as given and does no
		// local lookup.
		_hostName = hostName;
		_ipAddress = ipAddress;
		_username = null;
		_password = null;
	}

	/**
	 * @param hostName host name can be null, in which case it's looked up locally.
	 * @param ipAddress ip address can be null, in which case it's looked up locally.
	 * @param username credentials username
	 * @param password credentials password
	 */
	protected RQLRequest(final String hostName, final String ipAddress, final String username, final String password) {
		// If either value is null, both are replaced by the lookup result. Example: host "h" with
		// a null IP yields the looked-up host name and IP, and "h" is discarded.
		if (hostName == null || ipAddress == null) {
			final ClientAddress address = getClientAddress();
			_ipAddress = address.getIpAddress();
			_hostName = address.getHostName();
		} else {
			_hostName = hostName;
			_ipAddress = ipAddress;
		}
		_username = username;
		_password = password;
	}

    public boolean equals(final Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof RQLRequest)) {
            return false;
        }
        
        final RQLRequest other = (RQLRequest) obj;
        return EqualsUtil.equal(getHostName(), other.getHostName()) &&
               EqualsUtil.equal(getIPAddress(), other.getIPAddress());
    }

    public String getHostName() {
        return _hostName;
    }

    public String getIPAddress() {
        return _ipAddress;
    }

    public int hashCode() {
        return super.hashCode() ^ HashCodeUtil.hashCode(getHostName()) ^ HashCodeUtil.hashCode(getIPAddress());
    }

    public String toString() {
        return ObjectUtil.getShortClassName(this) + "(ipAddress=" + getIPAddress() + ", hostName=" + getHostName() + ')';
    }

	public String getUsername() {
		return _username;
	}

	public String getPassword() {
		return _password;
	}

	/**
	 * Pairs the two looked-up values so that getClientAddress can return both at once.
	 */
	private static final class ClientAddress {
		private final String _hostName;
		private final String _ipAddress;

		public ClientAddress(final String hostName, final String ipAddress) {
			_hostName = hostName;
			_ipAddress = ipAddress;
		}

		public String getHostName() {
			return _hostName;
		}

		public String getIpAddress() {
			return _ipAddress;
		}
	}
}
