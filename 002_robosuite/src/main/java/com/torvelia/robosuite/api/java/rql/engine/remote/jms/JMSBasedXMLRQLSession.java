/*
 * Session that writes each request as XML text with the RQL writer and parses each reply with the
 * RQL reader. The base session calls createMessage while sending on either the queue or the topic
 * session, and extractResponse for each reply it receives.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.jms;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.rql.io.RQLReader;
import com.torvelia.robosuite.api.java.rql.io.RQLWriter;
import com.torvelia.robosuite.api.java.rql.io.xml.XMLRQLReader;
import com.torvelia.robosuite.api.java.rql.io.xml.XMLRQLWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.NamingException;

class JMSBasedXMLRQLSession
	extends JMSBasedRQLSession
{
	private static final long serialVersionUID = -7895810571094361670L;

	public JMSBasedXMLRQLSession(JMSBasedXMLRQLProtocol protocol)
	{
		super(protocol);
	}
	
	protected Message createMessage(RQLRequest request, Session session)
		throws JMSException, NamingException, RQLException
	{
		// Create into byte array.
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		// The writer fills an in-memory buffer that starts at 1024 bytes and grows as needed.
		RQLWriter writer = new XMLRQLWriter(out);
		writer.write(request);
		
		// Decoding as UTF-8 matches the encoding extractResponse uses when it turns the text back
		// into bytes.
		try
		{
			// Create message.
			String xmlAsText = out.toString("UTF-8");
			return session.createTextMessage(xmlAsText);					
		}
		catch (UnsupportedEncodingException uee)
		{
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new IllegalStateException("UTF-8 not supported!");
		}
	}
	
	protected RQLResponse extractResponse(Message message)
		throws JMSException, RQLException
	{
		TextMessage textMessage = (TextMessage) message;
		String xmlText = textMessage.getText();
		
		// A text message with no body gives null, and the base multicast receive then waits for
		// another reply.
		if (xmlText == null)
			return null;
		
		// Put into a stream.
		ByteArrayInputStream in = null;
		try
		{
			in = new ByteArrayInputStream(xmlText.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException uee)
		{
			throw new IllegalStateException("UTF-8 not supported!");
		}
		
		// Now extract
		RQLReader reader = new XMLRQLReader(in);
		// The cast assumes the parsed XML is a response.
		return (RQLResponse) reader.read();
	}	
}
