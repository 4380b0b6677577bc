package com.torvelia.robosuite.api.java.rql.engine.remote.jms;

import com.torvelia.robosuite.api.java.rql.engine.remote.RQLProtocol;
import com.torvelia.robosuite.api.java.util.ObjectUtil;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * An RQLEngine REmoting PRotocol that handles request/response
 * exchanges over JMS.
 */
abstract class JMSBasedRQLProtocol
	implements RQLProtocol, Serializable
{	
	/** For serialization. */
	private static final long serialVersionUID = 9044865816320042246L;
	
	/** Constant defining default request time to live. */
	private static final long DEFAULT_REQUEST_TIME_TO_LIVE = 300000;	// 5 minutes
	
	/** Constant defining default multicast time to live. */
	private static final long DEFAULT_MULTICAST_TIME_TO_LIVE = 5000;	// 5 seconds
	
	/** Constant defining default response timeout. */
	private static final long DEFAULT_RESPONSE_TIMEOUT = 300000;		// 5 minutes
			
	/** The JNDI name of the request queue to be looked up. */
	private final String _requestQueueName;
	
	/** The JNDI name of the response queue to use a stable queue, or <code>null</code> if using a temporary queue. */
	private final String _responseQueueName;
	
	/** The JNDI name of the multicast topic to be looked up. */
	private final String _multicastTopicName;
	
	/** The JNDI name of the connection factory used for point-to-point messaging to be looked up. */
	private final String _queueConnectionFactoryName;
	
	/** The JNDI name of the connection factory used for multicast messaging to be looked up. */
	private final String _topicConnectionFactoryName;
	
	/** The initial context properties. */
	private final Hashtable _initialContextProperties;
	
	/** The number of milliseconds before request should expire. */
	private final long _requestTimeToLive;
	
	/** The number of millisconds before multicast should expire. */
	private final long _multicastTimeToLive;
	
	/** The number of milliseconds before responses to point-to-point request timeout. */
	private final long _responseTimeout;
	
	public JMSBasedRQLProtocol(
		String requestQueueName, 
		String responseQueueName, 
		String multicastName, 
		String queueConnextionFactory, 
		String topicConnectionFactory, 
		Hashtable initialContextProperties)
	{
		this(requestQueueName, 
			responseQueueName,
			multicastName, 
			queueConnextionFactory, 
			topicConnectionFactory,
			initialContextProperties,
			DEFAULT_REQUEST_TIME_TO_LIVE,
			DEFAULT_MULTICAST_TIME_TO_LIVE,
			DEFAULT_RESPONSE_TIMEOUT);
	}
		
	public JMSBasedRQLProtocol(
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
		_requestQueueName = requestQueueName;
		_responseQueueName = responseQueueName;
		
		_multicastTopicName = multicastName;
		_queueConnectionFactoryName = queueConnextionFactory;
		_topicConnectionFactoryName = topicConnectionFactory;
		_initialContextProperties = initialContextProperties;
		
		_requestTimeToLive = requestTimeToLive;
		_multicastTimeToLive = multicastTimeToLive;
		_responseTimeout = responseTimeout;
	}
	
	public Hashtable getInitialContextProperties()
	{
 		return _initialContextProperties;
	}
	
	public String getMulticastTopicName()
	{
		return _multicastTopicName;
	}
	
	public String getQueueConnectionFactoryName()
	{
		return _queueConnectionFactoryName;
	}
	
	public String getRequestQueueName()
	{
		return _requestQueueName;
	}
	
	public String getResponseQueueName()
	{
		return _responseQueueName;
	}
	
	public String getTopicConnectionFactoryName()
	{
		return _topicConnectionFactoryName;
	}
	
	public long getMulticastTimeToLive()
	{
		return _multicastTimeToLive;
	}
	
	public long getRequestTimeToLive()
	{
		return _requestTimeToLive;
	}
	
	public long getResponseTimeout()
	{
		return _responseTimeout;
	}
	
	public boolean useTemporaryResponseQueue()
	{
		return (_responseQueueName == null || _responseQueueName.length() == 0);
	}
	
	/**
	 * @see Object#toString()
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(ObjectUtil.getShortClassName(this));
		sb.append('(');
		sb.append("requestQueueName=").append(_requestQueueName).append(", ");
		sb.append("responseQueueName=").append(_responseQueueName).append(", ");
		sb.append("multicastTopicName=").append(_multicastTopicName).append(", ");
		sb.append("queueConnectionFactoryName=").append(_queueConnectionFactoryName).append(", ");
		sb.append("topicConnectionFactoryName=").append(_topicConnectionFactoryName).append(", ");
		sb.append("initialContextProperties=").append(_initialContextProperties).append(')');
		
		return sb.toString();
	}
}
