/*
 * Marks the start of a recorded session and carries the map of client information given when it
 * was made.
 */
package com.torvelia.robosuite.common.clip.version1.action;

import com.torvelia.robosuite.api.java.util.EqualsUtil;
import com.torvelia.robosuite.api.java.util.HashCodeUtil;

import java.util.Map;

public final class BeginSessionAction extends AbstractAction
{
	// fields

	private Map _clientInformation = null;

	private static final long serialVersionUID = 4272304067542508896L;

	// constructor(s)

	public BeginSessionAction(long timestamp, Map clientInformation)
	{
		super(timestamp);
		
		_clientInformation = clientInformation; 
	}

	// methods

	public String getName()
	{
		return "Begin Session";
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
		BeginSessionAction other = (BeginSessionAction)obj;
		
		// Besides the parent's fields, the client information maps must match according to
		// EqualsUtil.
		return EqualsUtil.equal(_clientInformation, other._clientInformation);
	}

	public int hashCode()
	{
		int hash = super.hashCode();
		// The map's hash is folded into the parent's with the same 37*hash step.
		hash = 37*hash + HashCodeUtil.hashCode(_clientInformation);
		return hash;
	}
}
