/*
 * Reads serialized RQLConstruct objects from a byte stream, one object per read() call, and
 * returns null once the stream is exhausted. Before each read it peeks one byte through a
 * mark-capable buffer, so end of stream is found without an EOFException. The ObjectInputStream is
 * made on the first read that finds data, and a class filter is set on it. It is then reused, so
 * its stream header is consumed only once. Deserialization and I/O failures are mapped to format,
 * connection-lost or protocol exceptions.
 */
package com.torvelia.robosuite.api.java.rql.io.object;

import com.torvelia.robosuite.api.java.rql.RQLProtocolException;
import com.torvelia.robosuite.api.java.rql.construct.RQLConstruct;
import com.torvelia.robosuite.api.java.rql.engine.ConnectionLostException;
import com.torvelia.robosuite.api.java.rql.engine.remote.socket.SocketUtil;
import com.torvelia.robosuite.api.java.rql.io.RQLMessageFormatException;
import com.torvelia.robosuite.api.java.rql.io.RQLReader;
import com.torvelia.robosuite.api.java.util.Debug;
import com.torvelia.robosuite.api.java.util.SerializationUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.List;

public class ObjectRQLReader implements RQLReader {

    /**
     * Debug object.
     */
    private static final Debug _DEBUG = Debug.getDebug(ObjectRQLReader.class);

    /**
     * Fully qualified class names compared with a ClassNotFoundException message. A match yields a
     * specific "no longer supported" error instead of a generic one.
     */
    private List<String> _unsupportedEnvironments = Arrays.asList(
            "com.torvelia.robosuite.api.java.rql.construct.FileStorageEnvironment",
            "com.torvelia.robosuite.api.java.rql.construct.FileMessageEnvironment",
            "com.torvelia.robosuite.api.java.rql.construct.DatabaseStorageEnvironment",
            "com.torvelia.robosuite.api.java.rql.construct.DatabaseMessageEnvironment",
            "com.torvelia.robosuite.api.java.rql.construct.DatabaseRobotInfoEnvironment",
            "com.torvelia.robosuite.api.java.rql.construct.SimpleRobotInfoEnvironment",
            "com.torvelia.robosuite.api.java.rql.construct.MultipleFilesStorageEnvironment");

    /**
     * Stream to read <code>RQLConstruct</code> objects from.
     */
    private final BufferedInputStream _markSupportingStream;

    /**
     * Stays null until data first arrives. Creating it in the constructor would block, because
     * ObjectInputStream reads the stream header as it is built.
     */
    private ObjectInputStream _in;

    /**
     * Constructs an <code>ObjectRQLReader</code> object that reads
     * objects from the specified input stream.
     *
     * @param in stream to read from.
     * @throws NullPointerException if the specified <code>InputStream</code>
     *                              is <code>null</code>.
     */
    public ObjectRQLReader(InputStream in) {
        if (in == null) {
            throw new NullPointerException();
        }
        // BufferedInputStream supports mark/reset, which canRead() needs; a stream that is already
        // buffered is used as it is.
        _markSupportingStream = in instanceof BufferedInputStream ? (BufferedInputStream) in : new BufferedInputStream(in);
    }

    /**
     * Reads an object from the input stream.
     *
     * @return The <code>RQLConstruct</code> object read.
     */
    public RQLConstruct read() throws RQLProtocolException {
        try {
            // This may block until a byte arrives or the socket timeout expires; a timeout comes
            // out through the IOException branch below.
            if (!canRead()) {
                if (_DEBUG.isOn()) {
                    _DEBUG.log("No more data in input stream. Returning null.");
                }
                return null;
            }
            if (_in == null) {
                _in = new ObjectInputStream(_markSupportingStream);
                // The filter is set before any readObject call. A class it rejects makes
                // readObject throw InvalidClassException, an IOException, so it is handled below.
                _in.setObjectInputFilter(SerializationUtil.RQL_CLASSES);
            }
            if (_DEBUG.isOn()) {
                // Same read as the plain path below; debug mode only logs the object as well.
                RQLConstruct o = (RQLConstruct) _in.readObject();
                _DEBUG.log("Read object: " + o);
                return o;
            }
            return (RQLConstruct) _in.readObject();
        } catch (ClassNotFoundException e) {
            // A prefix match, so any class in that package gets the same message.
            if (e.getMessage().startsWith("com.torvelia.robosuite.common.clip")) {
                throw new RQLMessageFormatException("The Clipping feature is no longer supported.", e);
            }
            if (_unsupportedEnvironments.contains(e.getMessage())) {
                throw new RQLMessageFormatException(e.getMessage() + " is no longer supported by RoboServer. " +
                        "See http://help.kapowsoftware.com/9.3/topic/doc/new/EndOfLifeNotices.html for details.");
            }
            throw new RQLMessageFormatException(e);
        } catch (IOException e) {
            // The timeout test comes first, so timeouts get the two-argument
            // ConnectionLostException form.
            if (SocketUtil.isSocketTimeoutException(e)) {
                throw new ConnectionLostException(e, true);
            }
            if (SocketUtil.isConnectionLostException(e)) {
                throw new ConnectionLostException(e);
            }
            throw new RQLProtocolException(e);
        }
    }

    private boolean canRead() throws RQLProtocolException, IOException {
        try {
            // A mark limit of 1 is enough for the single byte read. reset() pushes it back so
            // ObjectInputStream still sees it. A result of -1 means end of stream.
            _markSupportingStream.mark(1);
            int b = _markSupportingStream.read();
            _markSupportingStream.reset();
            return (b != -1);
        } catch (ObjectStreamException e) {
            throw new RQLMessageFormatException(e);
        }
    }

}
