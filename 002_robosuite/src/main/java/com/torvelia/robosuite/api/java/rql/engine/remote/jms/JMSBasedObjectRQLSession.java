/*
 * Session that sends each request as a JMS object message and reads each reply back from one. The
 * base session handles connections, correlation and timeouts.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.jms;

import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.naming.NamingException;

class JMSBasedObjectRQLSession	
	extends JMSBasedRQLSession
{
	private static final long serialVersionUID = -305043537943034819L;
	
	public JMSBasedObjectRQLSession(JMSBasedObjectRQLProtocol protocol)
	{
		super(protocol);
	}	
	
	protected Message createMessage(RQLRequest request, Session session)
		throws JMSException, NamingException
	{
		return session.createObjectMessage(request);
	}
		
	protected RQLResponse extractResponse(Message message)
		throws JMSException
	{
		// A reply of any other message type fails this cast. A null payload returns null, and the
		// base multicast receive then skips it.
		ObjectMessage objMessage = (ObjectMessage) message;
		return (RQLResponse) objMessage.getObject(); 
	}
}
