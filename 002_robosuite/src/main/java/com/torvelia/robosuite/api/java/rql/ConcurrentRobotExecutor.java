package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.rql.construct.ExecuteRequest;
import com.torvelia.robosuite.api.java.rql.construct.ExecutionEvent;
import com.torvelia.robosuite.api.java.rql.construct.ExecutionStatus;
import com.torvelia.robosuite.api.java.rql.construct.RQLObject;
import com.torvelia.robosuite.api.java.rql.construct.RQLObjects;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.rql.construct.ServerExecutionEventResponse;
import com.torvelia.robosuite.api.java.rql.construct.StopRequest;
import com.torvelia.robosuite.api.java.rql.engine.DefaultRQLHandler;
import com.torvelia.robosuite.api.java.rql.engine.DemultiplexingRQLHandler;
import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.RQLHandler;
import com.torvelia.robosuite.api.java.rql.engine.remote.RemoteRQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.remote.socket.SocketBasedObjectRQLProtocol;
import com.torvelia.robosuite.api.java.util.Debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The ConcurrentRobotExecutor is used to execute robots on the
 * Robo Server with concurrent requests and receiving their results
 * asynchronously.
 * Each request is executed in its own thread, so the caller does not
 * block. To make it able to do this it returns the following
 * container classes that wrap the RQL responses from the remote Robo
 * Server.
 * The two main classes are:
 * <p>{@link FutureRQLResult}, this class is used as the return type
 * for all operations performed by the execute(..) and request(..)
 * methods. The returned object can be used to interact with the remote
 * robot.<br>
 * For example in order to get the output of a requested robot program,
 * {@link FutureRQLResult#get()} can be used. This method will block until
 * the output is ready.<br>
 * The returned object can also be used to stop the execution of a
 * remote robot program from the client side.
 * See {@link FutureRQLResult#stop()}
 * 
 * <p>{@link RQLResult}, is returned by FutureRQLResult.get() and
 * wraps all the RQL responses returned from the remote Robo Server. For
 * more information, see the RQLResult class. 
 */
public final class ConcurrentRobotExecutor {
    
    /**
     * Shared by the nested runnable, which logs uncaught Errors through it.
     */
    private static final Debug _DEBUG = Debug.getDebug(ConcurrentRobotExecutor.class);

    /**
     * Returns the default ConcurrentRobotExecutor.
     * @return an ConcurrentRobotExecutor that uses the default RQLEngine
     * and a default RQLHandler.
     */
    public static ConcurrentRobotExecutor getConcurrentRobotExecutor() {
        // Every factory builds a new executor, but the default engine is one shared instance.
        return new ConcurrentRobotExecutor(DefaultRQLEngine.getRQLEngine(),
                new DefaultRQLHandler());
    }
    
    /**
     * Returns a new ConcurrentRobotExecutor with the given RQLEngine that
     * has been configured with the default RQLHandler.
     * @param engine the RQLEngine to use.
     * @return a ConcurrentRobotExecutor.
     */
    public static ConcurrentRobotExecutor getConcurrentRobotExecutor(RQLEngine engine) {
        return new ConcurrentRobotExecutor(engine, new DefaultRQLHandler());
    }
    
    /**
     * Convenience method for making a ConcurrentRobotExecutor using a
     * RemoteRQLEngine.
     * @param host the hostname to connect to
     * @param port the port to connect to
     * @return a ConcurrentRobotExecutor
     */
    public static ConcurrentRobotExecutor getConcurrentRobotExecutor(String host, int port) {
        return new ConcurrentRobotExecutor(new RemoteRQLEngine(
                new SocketBasedObjectRQLProtocol(host, port)), new DefaultRQLHandler());
    }
    
    /**
     * Returns a new ConcurrentRobotExecutor using the default RQLEngine and the
     * RQLHandler given in the parameter.
     * @param handler the RQLHandler to configure the ConcurrentRobotExecutor with
     * @return a ConcurrentRobotExecutor
     * @see RQLHandler
     */
    public static ConcurrentRobotExecutor getConcurrentRobotExecutor(RQLHandler handler) {
        return new ConcurrentRobotExecutor(DefaultRQLEngine.getRQLEngine(), handler);
    }
    
    /**
     * Returns a new ConcurrentRobotExecutor with the given RQLEngine and
     * the RQLHandler given in the parameter.
     * @param engine the RQLEngine
     * @param handler the RQLHandler
     * @return a ConcurrentRobotExecutor
     */
    public static ConcurrentRobotExecutor getConcurrentRobotExecutor(RQLEngine engine, RQLHandler handler) {
        return new ConcurrentRobotExecutor(engine, handler);
    }
    
    private final RQLEngine _engine;
    private final RQLHandler _handler;
    
    
    private ConcurrentRobotExecutor(RQLEngine engine, RQLHandler handler) {
        _engine = engine;
        _handler = handler;
    }
    
    /**
     * Makes a request to execute a robot with the specified
     * Robo Server URL. The result can be collected with
     * the get() method in the FutureRQLResult (returned
     * by this method).
     * @param robotUrl the robot URL
     * @return the result used to get the result of executing the operations.
     * @see FutureRQLResult#get()
     */
    public FutureRQLResult execute(String robotUrl) {
        // Every execute and stop variant funnels into request(..), so each one gets its own thread
        // and future.
        RQLRequest request = new ExecuteRequest(robotUrl);
        return request(request);
    }

    /**
     * Makes a request to execute a robot with the specified
     * Robo Server URL and input RQLObjects.
     * The result can be collected with
     * the get() method in the FutureRQLResult (returned
     * by this method).
     * @param robotUrl the robot URL
     * @param inputObjects the Robot input objects
     * @return the result used to get the result of executing the operations.
     * @see FutureRQLResult#get()
     */
    public FutureRQLResult execute(String robotUrl, RQLObjects inputObjects) {
        RQLRequest request = new ExecuteRequest(robotUrl, inputObjects);
        return request(request);
    }

    /**
     * Makes a request to execute a robot with the specified
     * Robo Server URL and input RQLObject.
     * The result can be collected with
     * the get() method in the FutureRQLResult (returned
     * by this method).
     * @param robotUrl the robot URL.
     * @param inputObject the input RQLObject.
     * @return the result used to get the result of executing the operations.
     * @see FutureRQLResult#get()
     */
    public FutureRQLResult execute(String robotUrl, RQLObject inputObject) {
        RQLRequest request = new ExecuteRequest(robotUrl,
                new RQLObjects(inputObject));
        return request(request);
    }
    
    /**
     * Makes a request to execute a robot with the specified
     * rql request. The result can be collected with
     * the get() method in the FutureRQLResult (returned
     * by this method).
     * @param request the request to execute any robot.
     * @return the result used to get the result of executing the operations.
     * @see FutureRQLResult#get()
     */
    public FutureRQLResult request(RQLRequest request) {
        // The future exists before the thread starts, so the caller can stop or wait on it even if
        // the request has not reached the engine yet.
        FutureRQLResult future = new FutureRQLResult(request, _engine);
        ConcurrentExecutionRunnable runnable = new ConcurrentExecutionRunnable(
                _engine, request, future, _handler);
        // One new thread per request with no pool or limit; n calls start n threads.
        new Thread(runnable).start();
        return future;
    }
    
    /**
     * This method runs the specified list of robots
     * with the specified inputs in parallel and waits
     * until all request have been fully executed. This method returns a list
     * of FutureRQLResult that each contain the result from the executed robot. 
     * @param robotUrls the list of robot URLs to execute
     * @param inputObjects the input objects which are provided to
     * all the robots
     * @return the results of executing the robots in parallel
     */
    public List parallelExecute(List robotUrls, RQLObjects inputObjects){
        // Every robot gets the same inputObjects instance.
        List requests = new ArrayList();
        
        for (Iterator i = robotUrls.iterator(); i.hasNext();){
            String robotUrl = (String) i.next();
            
            requests.add(new ExecuteRequest(robotUrl,inputObjects));
        }
        
        return parallelRequests(requests);
    }
    
    public List parallelExecute(List robotUrls, RQLObject inputObject) {
        return parallelExecute(robotUrls, new RQLObjects(inputObject));
    }
    
    public List parallelExecute(List robotUrls){
        List requests = new ArrayList();
        
        for (Iterator i = robotUrls.iterator(); i.hasNext();){
            String robotUrl = (String) i.next();
            
            requests.add(new ExecuteRequest(robotUrl));
        }
        
        return parallelRequests(requests);
    }
    
    /**
     * This method runs the specified list of requests
     * in parallel and waits
     * until all request have been fully executed. This method returns a list
     * of FutureRQLResult, that each contain the result from the executed robot. 
     * @param requests list of requests to execute in parallel
     * @return the results of executing the robots in parallel
     */
    public List parallelRequests(List requests) {
        // Every request is started before any wait, so they run concurrently; an empty list
        // returns an empty list at once.
        List futureResults = new ArrayList(requests.size());
        for(Iterator i = requests.iterator(); i.hasNext();){
            RQLRequest rqlRequest = (RQLRequest) i.next();
            
            futureResults.add(request(rqlRequest));
        }
        
        // Wait for all the FutureRQLResult to be ready
        for (Iterator i = futureResults.iterator(); i.hasNext();) {
            FutureRQLResult result = (FutureRQLResult) i.next();
            try {
                result.waitUntilReady();
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and waiting stops, so some returned futures
                // may not be ready yet.
                Thread.currentThread().interrupt();
                break;
            }
        }
        
        return futureResults;
    }
    
    /**
     * This method sends a special {@link StopRequest} to the Server.
     * @param executionId the executionId of the robot program which is to be stopped
     * @return the FutureRQLResult object used to obtain the results/responses sent by the server
     */
    public FutureRQLResult stop(String executionId) {
        RQLRequest request = new StopRequest(executionId);
        return request(request);
    }
    
    /**
     * Returns the associated RQLEngine.
     * @return the associated RQLEngine.
     */
    public RQLEngine getRQLEngine() {
        return _engine;
    }
    
    /**
     * Returns the associated RQLHandler.
     * @return the associated RQLHandler.
     */
    public RQLHandler getRQLHandler() {
        return _handler;
    }

    /**
     * Runs one request on its own thread and always marks the future ready, whatever the outcome.
     */
    private static class ConcurrentExecutionRunnable implements Runnable {

        private final RQLRequest _request;
        private final RQLEngine _engine;
        private final FutureRQLResult _future;
        private final RQLHandler _handler;

        public ConcurrentExecutionRunnable(RQLEngine engine, RQLRequest request,
                FutureRQLResult future, RQLHandler handler) {
            _engine = engine;
            _request = request;
            _future = future;
            _handler = handler;
        }

        public void run() {
            try {
                // Wraps the caller's handler so that server events also update the future's status
                // and execution id.
                RQLHandler handler = new ConcurrentExecutionRQLHandler(_future,
                        _handler);
                List responses = _engine.request(_request, handler);

                RQLResult result = new RQLResult(_request, responses);
                _future.set(result);
            } catch (RQLException e) {
                // Engine failures are stored in the future and rethrown to whoever calls get().
                _future.setRQLException(e);
            } catch (RuntimeException e) {
                _future.setRuntimeException(e);
            } catch (Error e) {
                // An Error still marks the future ready, so waiting threads are released, and is
                // then rethrown to end this thread.
                if (_DEBUG.isOn()) {
                    _DEBUG.log("Uncaught Error in "
                            + "ConcurrentExecutionRunnable.run()", e);
                }
                _future.fatalError(e);
                throw e;
            }
        }
    }
    
    /**
     * Forwards errors and responses to the user handler and mirrors server execution events into
     * the future.
     */
    private static class ConcurrentExecutionRQLHandler extends DemultiplexingRQLHandler {

        private final FutureRQLResult _future;
        private final RQLHandler _handler;
        
        public ConcurrentExecutionRQLHandler(FutureRQLResult future, RQLHandler handler) {
            _future = future;
            _handler = handler;
        }
        
        @Override
        public void handleError(RQLException e) throws RQLException {
            _handler.handleError(e);
        }
        
        @Override
        public void handleFatal(RQLException e) throws RQLException {
            _handler.handleFatal(e);
        }
        
        @Override
        public void handleResponse(RQLResponse response) throws RQLException {
            // The demultiplexing superclass sees each response before the user handler does.
            super.handleResponse(response);
            _handler.handleResponse(response);
        }
        
        @Override
        public void handleServerExecutionEvent(ServerExecutionEventResponse response) throws RQLException {
            ExecutionEvent event = response.getExecutionEvent();
            
            // The execution id only arrives with START_REQUESTED; setting it lets a stop() that
            // came earlier be sent now.
            if (event == ExecutionEvent.START_REQUESTED) {
                _future.setExecutionStatus(ExecutionStatus.PENDING);
                _future.setExecutionId(response.getExecutionId());
            }
            else if (event == ExecutionEvent.STARTED) {
                _future.setExecutionStatus(ExecutionStatus.RUNNING);
            }
            else if (event == ExecutionEvent.ENDED) {
                // Events other than these three leave the status unchanged but are still passed to
                // the superclass.
                _future.setExecutionStatus(ExecutionStatus.COMPLETED);
            }
            
            super.handleServerExecutionEvent(response);
        }
        
    }

}
