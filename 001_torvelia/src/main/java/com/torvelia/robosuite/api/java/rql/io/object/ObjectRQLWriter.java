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

public class ObjectRQLWriter implements RQLWriter {

    /**
     * Debug object.
     */
    private static final Debug _DEBUG = Debug.getDebug(ObjectRQLWriter.class);

    /**
     * Stream to output objects to.
     */
    private final OutputStream _out;

    private ObjectOutputStream _objectOut;

    /**
     * Constructs an <code>ObjectRQLWriter</code> object that writes
     * <code>RQLConstruct</code> objects to the specified output stream.
     *
     * @param out stream to write objects to.
     * @throws NullPointerException if the specified output stream object
     *                              is <code>null</code>.
     */
    public ObjectRQLWriter(OutputStream out) {
        if (out == null) {
            throw new NullPointerException();
        }
        _out = out instanceof BufferedOutputStream ? out : new BufferedOutputStream(out);
    }

    public void write(RQLConstruct construct) throws RQLException {
        try {
            if (_objectOut == null) {
                _objectOut = new ObjectOutputStream(_out);
            } else {
                // Ensures that old references held by the object output stream
                // are removed, so that updates made to an object written before
                // are sent again.
                _objectOut.reset();
            }
            _objectOut.writeObject(construct);
            _objectOut.flush();
            if (_DEBUG.isOn()) {
                _DEBUG.log("Sent object: " + construct);
            }
        } catch (ObjectStreamException e) {
            if (_DEBUG.isOn()) {
                _DEBUG.log(e);
            }
            throw new RQLMessageFormatException(e);
        } catch (IOException e) {
            if (_DEBUG.isOn()) {
                _DEBUG.log(e);
            }
            if (SocketUtil.isConnectionLostException(e)) {
                throw new ConnectionLostException(e);
            }
            throw new RQLException(e);
        }
    }

}
