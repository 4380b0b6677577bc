/*
 * Concrete protocol that pairs the shared JMS settings in the base class with sessions that carry
 * requests and responses as serialized Java objects. Both constructors only pass their arguments
 * to the base class. newRQLSession gives this protocol to each new session, and the session reads
 * the JNDI names, lifetimes and timeout from it during init.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.jms;

import com.torvelia.robosuite.api.java.rql.RQLProtocolException;
import com.torvelia.robosuite.api.java.rql.engine.remote.RQLSession;

import java.util.Hashtable;

/**
 * An RQLEngine REmoting PRotocol that supports object
 * request/response exchanges over JMS.
 */
public class JMSBasedObjectRQLProtocol
    extends JMSBasedRQLProtocol
{	
	/**
	 * Takes the base defaults: a 5 minute request lifetime, a 5 second multicast lifetime and a 5
	 * minute response timeout.
	 */
	public JMSBasedObjectRQLProtocol(
		String requestQueueName, 
		String responseQueueName, 
		String multicastName, 
		String queueConnextionFactory, 
		String topicConnectionFactory, 
		Hashtable initialContextProperties)
	{
		super(
			requestQueueName, 
			responseQueueName,
			multicastName, 
			queueConnextionFactory, 
			topicConnectionFactory,
			initialContextProperties);
	}
	
	/**
	 * All three times are in milliseconds, and multicastTimeToLive also limits how long multicast
	 * replies are collected.
	 */
	public JMSBasedObjectRQLProtocol(
		String requestQueueName, 
		String responseQueueName, 
		String multicastName, 
		String queueConnextionFactory, 
		String topicConnectionFactory, 
		Hashtable initialContextProperties,
		long requestTimeToLive,
		long multicastTimeToLive,
		long responseTimeout)
	{
		super(
			requestQueueName, 
			responseQueueName,
			multicastName, 
			queueConnextionFactory, 
			topicConnectionFactory,
			initialContextProperties,
			requestTimeToLive,
			multicastTimeToLive,
			responseTimeout);
	}
	
	public RQLSession newRQLSession()
		throws RQLProtocolException 
	{
		// Each call returns a new session that is not yet initialized, so init must run before
		// send or receive.
		return new JMSBasedObjectRQLSession(this);
	}
}
