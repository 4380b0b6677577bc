package com.torvelia.robosuite.api.java.rql.engine.remote.socket;

import com.torvelia.robosuite.api.java.rql.io.RQLReader;
import com.torvelia.robosuite.api.java.rql.io.RQLWriter;
import com.torvelia.robosuite.api.java.rql.io.object.ObjectRQLReader;
import com.torvelia.robosuite.api.java.rql.io.object.ObjectRQLWriter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * a socket-based RQL session that uses Serialized Object Streams to transmit RQL requests and
 * responses to and from
 *
 */
class SocketBasedObjectRQLSession extends SocketBasedRQLSession {
    public SocketBasedObjectRQLSession(SocketBasedObjectRQLProtocol protocol) {
        super(protocol);
    }

    @Override
    protected RQLReader newRQLReader(InputStream in) {
        return new ObjectRQLReader(in);
    }

    @Override
    protected RQLWriter newRQLWriter(OutputStream out) {
        return new ObjectRQLWriter(out);
    }
}
