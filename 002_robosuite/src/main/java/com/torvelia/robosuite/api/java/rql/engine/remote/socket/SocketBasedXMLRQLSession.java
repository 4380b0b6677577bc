package com.torvelia.robosuite.api.java.rql.engine.remote.socket;

import com.torvelia.robosuite.api.java.rql.io.RQLReader;
import com.torvelia.robosuite.api.java.rql.io.RQLWriter;
import com.torvelia.robosuite.api.java.rql.io.xml.XMLRQLReader;
import com.torvelia.robosuite.api.java.rql.io.xml.XMLRQLWriter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * a socket-based RQL session that uses XML to transmit RQL requests and responses to and from
 *
 */
class SocketBasedXMLRQLSession extends SocketBasedRQLSession {
    public SocketBasedXMLRQLSession(SocketBasedXMLRQLProtocol protocol) {
        super(protocol);
    }

    @Override
    protected RQLReader newRQLReader(InputStream in) {
        return new XMLRQLReader(in);
    }

    @Override
    protected RQLWriter newRQLWriter(OutputStream out) {
        return new XMLRQLWriter(out);
    }
}
