/*
 * Plain-socket multiplexing protocol. It runs a JVM startup check, then passes every call to a
 * MultiplexingRQLProtocolImpl built for the given host and port with an
 * ObjectReaderWriterPairFactory. Equality is not overridden, so two instances for the same server
 * are never equal.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.RQLProtocolException;
import com.torvelia.robosuite.api.java.rql.RQLResult;
import com.torvelia.robosuite.api.java.rql.RobotExecutor;
import com.torvelia.robosuite.api.java.rql.engine.remote.RQLSession;
import com.torvelia.robosuite.api.java.rql.engine.remote.RemoteRQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.remote.StartupCheck;

public class MultiplexingSocketObjectProtocol implements MultiplexingRQLProtocol {
    private MultiplexingRQLProtocol _protocolImpl;

    public MultiplexingSocketObjectProtocol(String host, int port) {

        // The check runs before the implementation is built.
        StartupCheck.verifyJVM_1_5_OR_HIGHER();
        _protocolImpl = new MultiplexingRQLProtocolImpl(new RemoteEndpoint(host, port, null), new ObjectReaderWriterPairFactory(), "MultiplexingSocketObjectProtocol");
    }


    public String getHost() {
        return _protocolImpl.getHost();
    }

    public int getPort() {
        return _protocolImpl.getPort();
    }

    public RQLSession newRQLSession() throws RQLProtocolException {
        return _protocolImpl.newRQLSession();
    }

    public void close() {
        _protocolImpl.close();
    }

    /**
     * Runs one robot against a local server over the secure protocol and prints the result, which
     * stays null if execution threw.
     */
    public static void main(String[] args) throws RQLException {

        RemoteRQLEngine engine = new RemoteRQLEngine(new SecureSocketBasedObjectRQLProtocol("localhost", 50043));
        RQLResult result = null;
        try {
            result = RobotExecutor.getRobotExecutor(engine).execute("Library:/Test.robot");
        } catch (RQLException e) {
            e.printStackTrace();
        }
        System.out.println(result);
    }
}
