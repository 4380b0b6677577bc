/*
 * Carries a map of client information taken at a given time; equality and hashing add that map to
 * the parent's fields.
 */
package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

import java.util.Map;

public final class ClientInformationAction extends AbstractAction
{
	// fields

	private Map _clientInformation = null;

	// constructor(s)

	public ClientInformationAction(long timestamp, Map clientInformation)
	{
		super(timestamp);
		
		// The map is kept as given, so later changes by the caller show through the getter and
		// alter equals and hashCode.
		_clientInformation = clientInformation; 
	}

	// methods

	public String getName()
	{
		return "Client Information";
	}

	public Map getClientInformation()
	{
		return _clientInformation;
	}

	public boolean equals(Object obj)
	{
		if (!super.equals(obj))
		{
			return false;
		}
		ClientInformationAction other = (ClientInformationAction)obj;
		
		return EqualsUtil.equal(_clientInformation, other._clientInformation);
	}

	public int hashCode()
	{
		int hash = super.hashCode();
		hash = 37*hash + HashCodeUtil.hashCode(_clientInformation);
		return hash;
	}
}
