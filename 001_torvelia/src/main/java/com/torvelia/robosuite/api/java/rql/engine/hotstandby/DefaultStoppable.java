/*
 * Stoppable that stops one execution by sending a StopRequest for its execution id through the
 * given RQL engine, using the credentials captured at construction.
 */
package com.torvelia.robosuite.api.java.rql.engine.hotstandby;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.StopRequest;
import com.torvelia.robosuite.api.java.rql.engine.DefaultRQLHandler;
import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;

public class DefaultStoppable implements Stoppable {

    private String _executionId;
    private String _userName;
    private String _password;
    private RQLEngine _engine;

    public DefaultStoppable(String executionId, String userName, String password, RQLEngine engine) {
        _executionId = executionId;
        _userName = userName;
        _password = password;
        _engine = engine;
    }

    @Override
    public void stop() throws RQLException {
        // The request goes out with a fresh DefaultRQLHandler, and any RQLException from the
        // engine propagates to the caller.
        _engine.request(
                new StopRequest(null, null, _executionId, _userName, _password),
                new DefaultRQLHandler());
    }
}
