/*
 * Sends each RQL construct as one serialized object through a single ObjectOutputStream that is
 * created on the first write. That way the stream header goes out once, matching a reader that
 * keeps one input stream. Serialization errors become RQLMessageFormatException, socket errors
 * ConnectionLostException, and any other I/O error RQLException.
 */
package com.torvelia.robosuite.api.java.rql.io.object;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.RQLConstruct;
import com.torvelia.robosuite.api.java.rql.engine.ConnectionLostException;
import com.torvelia.robosuite.api.java.rql.engine.remote.socket.SocketUtil;
import com.torvelia.robosuite.api.java.rql.io.RQLMessageFormatException;
import com.torvelia.robosuite.api.java.rql.io.RQLWriter;
import com.torvelia.robosuite.api.java.util.Debug;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;

/**
 * writes an RQL message to a wrapped output stream in object serialization format.
 */
public class ObjectRQLWriter implements RQLWriter {
    private static final Debug _DEBUG = Debug.getDebug(ObjectRQLWriter.class);
    private final OutputStream _out;
    private ObjectOutputStream _objectOut;

    /**
     * Constructs an RQLWriter upon the specified output stream
     *
     * @param out the OutputStream to write the object's serialization to
     */
    public ObjectRQLWriter(final OutputStream out) {
        if (out == null) {
            throw new NullPointerException();
        }

        // Buffered output means nothing reaches the wire until the flush after each object.
        _out = (out instanceof BufferedOutputStream) ? out : new BufferedOutputStream(out);
    }

    public void write(final RQLConstruct qle) throws RQLException {
        try {
            if (_objectOut == null) {
                _objectOut = new ObjectOutputStream(_out);
            } else {
                // Clears the handle table so a construct sent again is written in full rather than
                // as a back-reference to an earlier message, and the table does not grow across
                // messages.
                _objectOut.reset();
            }

            // write the object to the output stream
            _objectOut.writeObject(qle);

            // Pushes the bytes through both stream layers; without it the receiver could wait
            // forever for a buffered message.
            _objectOut.flush();

            if (_DEBUG.isOn()) {
                _DEBUG.log("Sent object: " + qle);
            }
        } catch (final ObjectStreamException e) {
            if (_DEBUG.isOn()) {
                _DEBUG.log(e);
            }

            // Caught before IOException, its superclass; for example, a non-serializable field
            // raises NotSerializableException here.
            throw new RQLMessageFormatException(e);
        } catch (final IOException e) {
            if (_DEBUG.isOn()) {
                _DEBUG.log(e);
            }

            if (SocketUtil.isConnectionLostException(e)) {
                throw new ConnectionLostException(e);
            } else {
                throw new RQLException(e);
            }
        }
    }
}
