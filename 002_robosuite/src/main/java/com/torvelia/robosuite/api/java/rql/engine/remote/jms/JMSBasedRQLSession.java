package com.torvelia.robosuite.api.java.rql.engine.remote.jms;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.RQLProtocolException;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.rql.engine.remote.RQLSession;
import com.torvelia.robosuite.api.java.util.Debug;
import com.torvelia.robosuite.api.java.util.MulticastUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * An implementation of <code>RQLSession</code> that can 
 * send and receive RQL protocol messages over JMS.
 * This class should not be instantiated directly. Instead
 * a JMSBasedRQLProtocol instance should be used.
 */
abstract class JMSBasedRQLSession
	implements RQLSession, Serializable
{
	/** Generated serialVersionUID. */
	private static final long serialVersionUID = 1809850121847813956L;

	/** DEBUG */
	private static Debug _DEBUG = Debug.getDebug(JMSBasedRQLSession.class);
	
	/** The RQL protocol used to configure this session. */
	private JMSBasedRQLProtocol _protocol;
	
	/** The id used to correlate requests and responses. */
	private String _correlationId;
	
	/** Flag indicating whether current transaction is a multicast. */
	private boolean _multicast;
	
	/** The timestamp indicating when request was sent. */
	private long _requestSentTimestamp;
	
	/** Boolean indicating if this session has been initialized. */
	private boolean _initialized;
	
	/** Boolean indicating if this session has been closed. */
	private boolean _closed;
	
	/** The JMS queue connection. */
	private transient QueueConnection _queueConnection;
	
	/** The JMS topic connection. */
	private transient TopicConnection _topicConnection;
	
	/** The JMS queue to send request messages to. */
	private transient Queue _requestQueue;
	
	/** The JMS queue to listen for response messages on. */
	private transient Queue _responseQueue;
	
	/** The JMS topic to send multicast requests to. */
	private transient Topic _multicastTopic;
	
	/** The JMS queue session. */
	private transient QueueSession _queueSession;
	
	/** The JMS topic session. */
	private transient TopicSession _topicSession;
	
	public JMSBasedRQLSession(JMSBasedRQLProtocol protocol)
	{
		super();
		
		_protocol = protocol;
	}
	
	/**
	 * @see com.torvelia.robosuite.api.java.rql.engine.remote.RQLSession#close()
	 */
	public void close()
		throws RQLProtocolException
	{
		// If not initialized then throw exception.
		if (!_initialized)
		{
			throw new IllegalStateException("The session has not been initialized.");
		}
		
		// If allready closed then throw exception.
		if (_closed)
		{
			throw new IllegalStateException("The session has allready been closed.");
		}
		
		// Dispose of any transient state.
		disposeTransientState();
		
		_closed = true;
		_initialized = false;
		_correlationId = null;
		_requestSentTimestamp = 0;
	}
	
	public void disposeTransientState()
	{
		try
		{
			if (_queueSession != null)
			{
				try
				{
					_queueSession.close();
				}
				catch (JMSException jmse)
				{
					if (_DEBUG.isOn())
					{
						_DEBUG.log("Unable to close queue session.", jmse);
					}
				}
			}
			
			if (_topicSession != null)
			{
				try
				{
					_topicSession.close();
				}
				catch (JMSException jmse)
				{
					if (_DEBUG.isOn())
					{
						_DEBUG.log("Unable to close topic session.", jmse);
					}
				}
			}
			
			if (_queueConnection != null)
			{
				try
				{
					_queueConnection.close();
				}
				catch (JMSException jmse)
				{
					if (_DEBUG.isOn())
					{
						_DEBUG.log("Unable to close queue connection.", jmse);
					}
				}
			}
			
			if (_topicConnection != null)
			{
				try
				{
					_topicConnection.close();
				}
				catch (JMSException jmse)
				{
					if (_DEBUG.isOn())
					{
						_DEBUG.log("Unable to close topic connection.", jmse);
					}
				}
			}
		}
		finally
		{
			_queueSession = null;
			_topicSession = null;
			_queueConnection = null;
			_topicConnection = null;
			_requestQueue = null;
			_responseQueue = null;
			_multicastTopic = null;
		}
	}
	
	/**
	 * @see com.torvelia.robosuite.api.java.rql.engine.remote.RQLSession#init()
	 */
	public void init()
		throws RQLProtocolException
	{	
		if (_initialized)
		{
			throw new IllegalStateException("This session object has allready been initialized. It must be closed before it can be initialized again.");
		}
		
		InitialContext context;	
		try	
		{
			// Create context
			context = createInitialContext();
			
			try
			{				
				// Find queue and topic to communicate over.
				_multicastTopic = (Topic) context.lookup(_protocol.getMulticastTopicName());
				_requestQueue = (Queue) context.lookup(_protocol.getRequestQueueName());
								
				// Create session and connection
				QueueConnectionFactory queueConnectionFactory = (QueueConnectionFactory) context.lookup(_protocol.getQueueConnectionFactoryName());
				_queueConnection = queueConnectionFactory.createQueueConnection();
				_queueConnection.start();
				
				// Creating sessions
				_queueSession = _queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
				
				// A temporary response queue needs the queue session.
				if (_protocol.useTemporaryResponseQueue())
				{
					_responseQueue = _queueSession.createTemporaryQueue();
				}
				else
				{
					_responseQueue = (Queue) context.lookup(_protocol.getResponseQueueName());
				}
				
				TopicConnectionFactory topicConnectionFactory = (TopicConnectionFactory) context.lookup(_protocol.getTopicConnectionFactoryName());
				_topicConnection = topicConnectionFactory.createTopicConnection();
				_topicSession = _topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			}
			finally
			{
				context.close();
			}
		}
		catch (JMSException jmse)
		{
			if (_DEBUG.isOn())
			{
				_DEBUG.log(jmse);
			}
			
			disposeTransientState();
			
			throw new RQLProtocolException(jmse);
		}
		catch (NamingException ne)
		{
			if (_DEBUG.isOn())
			{
				_DEBUG.log(ne);
			}
			
			disposeTransientState();
			
			throw new RQLProtocolException(ne);
		}
		
		// Init completed
		_initialized = true;
		_closed = false;
	}
	
	/**
	 * @see com.torvelia.robosuite.api.java.rql.engine.remote.RQLSession#receive()
	 */
	public RQLResponse receive()
		throws RQLProtocolException
	{
		// Ensure session has been initialized.
		if (!_initialized)
		{
			throw new IllegalStateException("The session has not been initialized.");
		}
		
		try
		{
			// The message filter for correlation.
			String messageFilter = "JMSCorrelationID = '" + _correlationId + "'";
			
			// Grab the receiver.
			QueueReceiver receiver = getQueueSession().createReceiver(getResponseQueue(), messageFilter);		
			
			try
			{
				// Now read the message. First we check if it a multicast or point-to-point request.
				if (isMulticast())
				{
					// Loop while there might still be messages.
					do
					{
						// Determine how long to wait for.
						long timeToWait = (_requestSentTimestamp + _protocol.getMulticastTimeToLive()) - System.currentTimeMillis();
						
						// Grab the message.
						Message message;
						if (timeToWait < 1)
						{
							message = receiver.receiveNoWait();
						}
						else
						{
							message = receiver.receive(timeToWait);
						}
						
						// If no message then return null;
						if (message == null)
						{
							return null;
						}
						
						// Now extract the message
						RQLResponse response = extractResponse(message);
						
						if (response != null)
						{
							return response;
						}
						
						// The previous message was null so wait for another.
					}
					while (true);						
				} 
				else
				{
					Message message = receiver.receive(_protocol.getResponseTimeout());
					
					// If no message then thrown exception.
					if (message == null)
					{
						throw new RQLProtocolException("Timed out waiting for response.");
					}
					
					if (_DEBUG.isOn())
					{
						_DEBUG.log("Received JMS message: " + message);
					}					
					
					RQLResponse response = extractResponse(message);
					return response;
				}
			}
			finally
			{
				receiver.close();
			}
		}
		catch (JMSException jmse)
		{
			throw new RQLProtocolException("Could not receive response.", jmse);
		}
		catch (RQLProtocolException rqlpe) 
		{
			throw rqlpe;
		}
		catch (RQLException rqle) 
		{
			throw new RQLProtocolException(rqle);
		}	
	}
	
	/** 
	 * @see com.torvelia.robosuite.api.java.rql.engine.remote.RQLSession#send(com.torvelia.robosuite.api.java.rql.construct.RQLRequest)
	 */
	public void send(RQLRequest request)
		throws RQLProtocolException
	{
		// Ensure session has been initialized.
		if (!_initialized)
		{
			throw new IllegalStateException("The session has not been initialized.");
		}
		
		try
		{
			// Determine if request should be multicast
			_multicast = MulticastUtil.isMulticastRequest(request);
			
			Message message;
			if (_multicast)
			{
				// Grab session and create message.
				TopicSession session = getTopicSession();
				message = configureMessage(createMessage(request, session));
				
				// Create sender.
				TopicPublisher publisher = session.createPublisher(getMulticastTopic());
				
				// Set time to live
				publisher.setTimeToLive(_protocol.getMulticastTimeToLive());
				
				// Send the request object
				try
				{
					publisher.publish(message);
				}
				finally
				{
					publisher.close();
				}
			}
			else
			{
				// Grab queue and create message.
				QueueSession session = getQueueSession();
				message = configureMessage(createMessage(request, session));
				
				// Create sender.
				QueueSender sender = session.createSender(getRequestQueue());
				
				// Set time to live
				sender.setTimeToLive(_protocol.getRequestTimeToLive());
				
				// Send the request object
				try
				{
					sender.send(message);
				}
				finally
				{
					sender.close();
				}
			}		
			
			// Keep the JMS message id.
			_correlationId = message.getJMSMessageID();
			_requestSentTimestamp = System.currentTimeMillis();
			
			if (_DEBUG.isOn())
			{
				_DEBUG.log("Sent JMS message: " + message);
			}
		}
		catch (JMSException jmse)
		{
			throw new RQLProtocolException(jmse);
		}
		catch (NamingException ne)
		{
			throw new RQLProtocolException(ne);
		}
		catch (RQLProtocolException rqlpe) 
		{
			throw rqlpe;
		}
		catch (RQLException rqle) 
		{
			throw new RQLProtocolException(rqle);
		}	
	}
	
	/**
	 * Creates the initial context to use.
	 */
	private InitialContext createInitialContext()
		throws NamingException
	{
		Hashtable properties = _protocol.getInitialContextProperties();
		if (properties == null)
			return new InitialContext();
		else
			return new InitialContext(properties);				
	}
	
	/**
	 * Gets the correlation id used to connect requests and responses.
	 */
	protected String getCorrelationId()
	{
		return _correlationId;
	}
	
	/**
	 * Indicates whether current transaction is a multicast.
	 */
	public boolean isMulticast()
	{
		return _multicast;
	}

	/**
	 * Configures a message created to be sent as a request
	 * so that it's response will come back on the correct queue.
	 * 
	 * @param message The message to configure.
	 * @return The configured message.
	 */
	protected Message configureMessage(Message message)
		throws JMSException
	{
		message.setJMSReplyTo(getResponseQueue());
		
		return message;
	}
	
	/**
	 * Creates a message for this implementation.
	 */
	protected abstract Message createMessage(RQLRequest request, Session session)
		throws JMSException, NamingException, RQLException;
	
	/**
	 * Extracts an RQL response message received over JMS.
	 */
	protected abstract RQLResponse extractResponse(Message message) 
		throws JMSException, RQLException;
	
	/**
	 * Gets the multicast topic.
	 */
	protected Topic getMulticastTopic()
	{
		return _multicastTopic;
	}
	
	/**
	 * Gets the request queue.
	 */
	protected Queue getRequestQueue()
	{
		return _requestQueue;
	}
	
	/**
	 * Gets the response queue.
	 */
	protected Queue getResponseQueue()
	{
		return _responseQueue;
	}
	
	/**
	 * Gets the queue connection.
	 */
	protected QueueConnection getQueueConnection()
	{
		return _queueConnection;
	}
	
	/**
	 * Gets the topic connection.
	 */
	protected TopicConnection getTopicConnection()
	{
		return _topicConnection;
	}
	
	/**
	 * Gets the queue session.
	 */
	protected QueueSession getQueueSession()
	{
		return _queueSession;
	}
	
	/**
	 * Gets the topic session.
	 */
	protected TopicSession getTopicSession()
	{
		return _topicSession;
	}
	
	/**
	 * Defines how this gets deserialized.
	 */
	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		// Read in.
		in.defaultReadObject();
		_protocol = (JMSBasedRQLProtocol)in.readObject();
		_initialized = in.readBoolean();
		_closed = in.readBoolean();
		_multicast = in.readBoolean();
		_correlationId = (String)in.readObject();
		_requestSentTimestamp = in.readLong();
		
		// Init itself.
		initAgain();
	}

	/**
	 * Builds the transient state anew, for serialization.
	 */
	private void initAgain()
		throws IOException
	{
		try
		{
			_initialized = false;	// So can init.
			init();
		}
		catch (RQLProtocolException rqlpe)
		{
			throw new IOException(rqlpe.toString());
		}
	}
	
	/**
	 * Defines how this gets serialized.
	 */
	private void writeObject(ObjectOutputStream out)
		throws IOException
	{
		// Ensure protocol is compatible.
		if (_protocol.useTemporaryResponseQueue())
		{
			throw new IOException("Unable to serialize a JMSBasedRQLProtocol configured to use a temporary response queue.");
		}
		
		// Dispose first of all transient state.
		disposeTransientState();
		
		// Write object.
		out.defaultWriteObject();
		out.writeObject(_protocol);
		out.writeBoolean(_initialized);
		out.writeBoolean(_closed);
		out.writeBoolean(_multicast);
		out.writeObject(_correlationId);
		out.writeLong(_requestSentTimestamp);
		
		// Restore the transient state if the session is still in use.
		if (_initialized)
		{
			initAgain();
		}
	}
}
