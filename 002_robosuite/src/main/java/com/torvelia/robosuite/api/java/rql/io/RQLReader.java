package com.torvelia.robosuite.api.java.rql.io;

import com.torvelia.robosuite.api.java.rql.RQLProtocolException;
import com.torvelia.robosuite.api.java.rql.construct.RQLConstruct;

/**
 * reads an RQL message from an input source, returning the RQL constructs that it comprises in the
 * form in which they were passed to {@link RQLWriter}'s <code>{@linkplain RQLWriter#write(RQLConstruct) write}</code> method
 * when they were sent
 */
public interface RQLReader {
	/**
	 * Reads an RQL message from an RQL input source.
	 * <p>
	 * This method blocks until a complete RQL message is available. If the end of the RQL input
	 * source has been reached, the value <code>null</code> is returned.
	 * <p>
	 * If a message fails validation, if an error occurs in the communication between this reader
	 * and the input source, or if the end of the input source is reached, but a partial message has
	 * been submitted, an exception is thrown.
	 * 
	 * @return the RQL construct(s) that were included in the message that was sent, or
	 *         <code>null</code> if the end of the input source has been reached
	 * @throws RQLProtocolException
	 *             if an error occurs reading the next message, or the message fails validation
	 * @throws RQLMessageFormatException
	 *             if the final message is incomplete or invalid
	 */
	RQLConstruct read() throws RQLProtocolException;
}
