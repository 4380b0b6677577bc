/*
 * Reads one serialized RQL construct per call from a byte stream. A single ObjectInputStream is
 * created lazily, filtered by SerializationUtil.RQL_CLASSES, and reused for every later call.
 * Before each read a one-byte peek detects end of stream, which is returned as null instead of an
 * error. Missing classes become RQLMessageFormatException, with dedicated messages for retired
 * clipping and environment classes, while I/O errors become ConnectionLostException or
 * RQLProtocolException.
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

/**
 * reads RQL messages that have been transmitted in object serialization format from an input
 * stream.
 *
 */
public class ObjectRQLReader implements RQLReader {
    private static final Debug _DEBUG = Debug.getDebug(ObjectRQLReader.class);
    /**
     * Fully qualified names compared by exact equality with the ClassNotFoundException message, so
     * an entry matches only when the message is the bare class name.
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
     * Guarantees mark/reset for the peek in canRead; an already buffered stream is used as it is.
     */
    private final BufferedInputStream _markSupportingStream;
    /**
     * Built on the first call that finds data, because constructing it blocks to read the stream
     * header, which arrives only once per stream.
     */
    private ObjectInputStream _in;

    public ObjectRQLReader(final InputStream in) {
        if (in == null) {
            throw new NullPointerException();
        }

        _markSupportingStream = (in instanceof BufferedInputStream) ? (BufferedInputStream) in
                : new BufferedInputStream(in);
    }

    public RQLConstruct read() throws RQLProtocolException {
        RQLConstruct result;

        try {
            // A peer that closed cleanly with no bytes left yields null, as RQLReader requires.
            if (!canRead()) {
                if (_DEBUG.isOn()) {
                    _DEBUG.log("No more data in input stream. Returning null.");
                }

                return null;
            }

            if (_in == null) {
                _in = new ObjectInputStream(_markSupportingStream);
                // The filter must be installed before any object is read, which is why it follows
                // construction directly.
                _in.setObjectInputFilter(SerializationUtil.RQL_CLASSES);
            }

            if (_DEBUG.isOn()) {
                result = (RQLConstruct) _in.readObject();
                _DEBUG.log("Read object: " + result);
            } else {
                result = (RQLConstruct) _in.readObject();
            }
        } catch (ClassNotFoundException e) {
            if (e.getMessage().startsWith("com.torvelia.robosuite.common.clip")) {
                throw new RQLMessageFormatException("The Clipping feature is no longer supported.", e);
            }
            // The missing class name from the exception message is checked against the
            // retired-environment list.
            if (_unsupportedEnvironments.contains(e.getMessage())) {
                throw new RQLMessageFormatException(e.getMessage() + " is no longer supported by RoboServer. " +
                        "See http://help.vendor.example/9.3/topic/doc/new/EndOfLifeNotices.html for details.");
            }
            throw new RQLMessageFormatException(e);
        } catch (IOException e) {
            // Timeout is tested first because, on the fallback path, a SocketException reading
            // "Read timed out" counts as a timeout yet would also pass the lost-connection test;
            // the extra true argument separates that case.
            if (SocketUtil.isSocketTimeoutException(e)) {
                // the socket timed out
                throw new ConnectionLostException(e, true);
            } else if (SocketUtil.isConnectionLostException(e)) {
                // the connection was lost unexpectedly
                throw new ConnectionLostException(e);
            } else {
                // unknown IO error
                throw new RQLProtocolException(e);
            }
        }

        return result;
    }

    /**
     * @return true if the input source has data available
     * @throws RQLProtocolException
     * @throws IOException
     */
    private boolean canRead() throws RQLProtocolException, IOException {
        try {
            // peek at the next byte without consuming it, to detect the end of the stream
            _markSupportingStream.mark(1);
            // Reading one byte and resetting leaves it in the buffer for ObjectInputStream; this
            // read blocks, so a socket timeout surfaces here as an IOException handled by read.
            int b = _markSupportingStream.read();
            _markSupportingStream.reset();
            return b != -1;
        } catch (final ObjectStreamException e) {
            // problem reading the object
            throw new RQLMessageFormatException(e);
        }
    }
}
