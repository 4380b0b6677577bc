/*
 * Exit-code health probe: it opens an RQL session to localhost port 50000, sends one ping, and
 * exits 0 on a ping response or on a server error mentioning dynamic configuration, else 1.
 */
package com.torvelia.healthcheck;

import com.torvelia.robosuite.api.java.rql.construct.PingRequest;
import com.torvelia.robosuite.api.java.rql.construct.PingResponse;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.rql.construct.ServerErrorResponse;
import com.torvelia.robosuite.api.java.rql.engine.remote.RQLSession;
import com.torvelia.robosuite.api.java.rql.engine.remote.socket.SocketBasedObjectRQLProtocol;

public class RoboServerHealthCheck
{

    public static void main(String[] args)
    {
        String server = "localhost" ;
        int port = 50000 ;

        // Host and port are fixed; command-line arguments are ignored.
        SocketBasedObjectRQLProtocol xch = new SocketBasedObjectRQLProtocol(server,port) ;

        RQLSession session = null ;

        try
        {
            session = xch.newRQLSession();

            session.init();

            PingRequest pingRequest = new PingRequest() ;

            session.send(pingRequest);

            RQLResponse res = session.receive() ;

            if (res instanceof PingResponse)
            {
                System.exit(0);
            }
            else if ( res instanceof ServerErrorResponse && ((ServerErrorResponse)res).getErrorMessage().contains("configured with dynamic"))
            {
                // a server configured with dynamic licensing still answered, so it is up
                System.exit(0);
            }


        }
        catch (Exception ex)
        {
            System.err.println("Exception: "+ex.getMessage()) ;
        }finally {
            // Runs only when no exit(0) happened, because System.exit does not return; any other
            // response or an exception therefore ends with status 1.
            System.exit(1);
        }

    }
}
