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
 * Class that enables the concurrent (multithreaded) execution of RQL input
 * requests against RL robots. Concurrent RQL interface that allows future
 * responses to be obtained for concurrent RQL requests.
 * 
 */
public final class ConcurrentRobotExecutor
{
	/**
	 * <p>
	 * The debug object used for logging
	 * </p>
	 */
	private static final Debug _DEBUG = Debug
			.getDebug(ConcurrentRobotExecutor.class);

	/**
	 * <p>
	 * The engine used to execute requests in.
	 * </p>
	 */
	private final RQLEngine _engine;

	/**
	 * <p>
	 * The handler to use to deal with events that occur whule executing
	 * concurrent requests.
	 * </p>
	 */
	private final RQLHandler _handler;

	/**
	 * <p>
	 * Returns a ConcurrentRobotExecutor that uses the default RQLEngine and uses
	 * the DefaultRQLHandler for RQLHandler operations.
	 * <ol>
	 * <li>Returns a new ConcurrentRobotExecutor that uses
	 * {@link com.torvelia.robosuite.api.java.rql.DefaultRQLEngine#getRQLEngine()}
	 * as the RQLEngine and the
	 * {@link com.torvelia.robosuite.api.java.rql.engine.DefaultRQLHandler} as the
	 * RQLHandler.</li>
	 * </ol>
	 * </p>
	 * 
	 * @return
	 * <p>
	 * A ConcurrentRobotExecutor that uses the default RQLEngine and
	 * DefaultRQLHandler.
	 * </p>
	 */
	public static ConcurrentRobotExecutor getConcurrentRobotExecutor()
	{
		// Each call makes a new DefaultRQLHandler. The engine from DefaultRQLEngine.getRQLEngine()
		// is one instance shared by every executor built this way.
		return new ConcurrentRobotExecutor(DefaultRQLEngine.getRQLEngine(),
				new DefaultRQLHandler());
	}

	/**
	 * <p>
	 * Returns a ConcurrentRobotExecutor that uses the given RQLEngine and uses
	 * the DefaultRQLHandler for RQLHandler operations.
	 * <ol>
	 * <li>Returns a new ConcurrentRobotExecutor that uses the given RQLEngine and
	 * the {@link com.torvelia.robosuite.api.java.rql.engine.DefaultRQLHandler} as the
	 * RQLHandler.</li>
	 * </ol>
	 * </p>
	 * 
	 * @param engine
	 * <p>
	 * the RQLEngine for the ConcurrentRobotExecutor to use.
	 * </p>
	 * 
	 * @return
	 * <p>
	 * A ConcurrentRobotExecutor that uses the given RQLEngine and
	 * DefaultRQLHandler.
	 * </p>
	 */
	public static ConcurrentRobotExecutor getConcurrentRobotExecutor(
			RQLEngine engine)
	{
		return new ConcurrentRobotExecutor(engine, new DefaultRQLHandler());
	}

	/**
	 * <p>
	 * Returns a ConcurrentRobotExecutor that uses a remote RQLEngine, and uses
	 * the DefaultRQLHandler for RQLHandler operations.
	 * <ol>
	 * <li>Returns a new ConcurrentRobotExecutor that uses a
	 * {@link com.torvelia.robosuite.api.java.rql.engine.remote.RemoteRQLEngine}
	 * using a
	 * {@link com.torvelia.robosuite.api.java.rql.engine.remote.socket.SocketBasedObjectRQLProtocol}
	 * to connect to the server running on the given host and port</li>
	 * </ol>
	 * </p>
	 * 
	 * @param host
	 * <p>
	 * The host that the RL Server connect to is running on.
	 * </p>
	 * 
	 * @param port
	 * <p>
	 * The port that the RL Server connect to is running on.
	 * </p>
	 * 
	 * @return
	 * <p>
	 * A ConcurrentRobotExecutor based on a remote RQLEngine
	 * </p>
	 */
	public static ConcurrentRobotExecutor getConcurrentRobotExecutor(
			String host, int port)
	{
		// Every call builds its own RemoteRQLEngine over a new socket protocol object. Two
		// executors for the same host and port do not share an engine.
		return new ConcurrentRobotExecutor(new RemoteRQLEngine(
				new SocketBasedObjectRQLProtocol(host, port)), new DefaultRQLHandler());
	}

	/**
	 * <p>
	 * Returns a ConcurrentRobotExecutor that uses the given RQLHandler, and uses
	 * the default RQLEngine for RQLEngine operations.
	 * <ol>
	 * <li>Returns a new ConcurrentRobotExecutor that uses
	 * {@link com.torvelia.robosuite.api.java.rql.DefaultRQLEngine#getRQLEngine()}
	 * as the RQLEngine and the given handler as the RQLHandler.</li>
	 * </ol>
	 * </p>
	 * 
	 * @param handler
	 * <p>
	 * The RQLHandler to use during concurrent operations
	 * </p>
	 * 
	 * @return
	 * <p>
	 * A ConcurrentRobotExecutor that uses a given RQLHandler
	 * </p>
	 */
	public static ConcurrentRobotExecutor getConcurrentRobotExecutor(
			RQLHandler handler)
	{
		return new ConcurrentRobotExecutor(DefaultRQLEngine.getRQLEngine(), handler);
	}

	/**
	 * <p>
	 * Returns a ConcurrentRobotExecutor that uses the given RQLEngine and
	 * RQLHandler.
	 * <ol>
	 * <li>Returns a new ConcurrentRobotExecutor that uses the given RQLEngine and
	 * RQLHandler.</li>
	 * </ol>
	 * </p>
	 * 
	 * @param engine
	 * <p>
	 * The RQLEngine to use
	 * </p>
	 * 
	 * @param handler
	 * <p>
	 * The RQLHandler to use
	 * </p>
	 */
	public static ConcurrentRobotExecutor getConcurrentRobotExecutor(
			RQLEngine engine, RQLHandler handler)
	{
		return new ConcurrentRobotExecutor(engine, handler);
	}

	/**
	 * <p>
	 * Initializes a ConcurrentRobotExecutor using the given RQLEngine and
	 * RQLHandler.
	 * </p>
	 * 
	 * @param engine
	 * <p>
	 * The engine used to execute requests in.
	 * </p>
	 * 
	 * @param handler
	 * <p>
	 * The handler to use to deal with events that occur whule executing
	 * concurrent requests.
	 * </p>
	 */
	private ConcurrentRobotExecutor(RQLEngine engine, RQLHandler handler)
	{
		_engine = engine;
		_handler = handler;
	}

	/**
	 * <p>
	 * Performs the execute request specified by the given robot URL, and no
	 * input objects.
	 * </p>
	 * 
	 * @param robotURL
	 * <p>
	 * The URL of the robot to execute
	 * </p>
	 * 
	 * @return
	 * <p>
	 * A future that can be used to cancel and/or obtain responses as Server
	 * execution events can occur.
	 * </p>
	 */
	public FutureRQLResult execute(String robotURL)
	{
		final RQLRequest request = new ExecuteRequest(robotURL);
		return request(request);
	}

	/**
	 * <p>
	 * Performs the execute request specified by the given robot URL, and with
	 * the given input objects passed in to the request.
	 * </p>
	 * 
	 * @param robotURL
	 * <p>
	 * The URL of the robot to execute
	 * </p>
	 * 
	 * @param inputObjects
	 * <p>
	 * Additional input to the robot.
	 * </p>
	 * 
	 * @return
	 * <p>
	 * A future that can be used to cancel and/or obtain responses as Server
	 * execution events can occur.
	 * </p>
	 */
	public FutureRQLResult execute(String robotURL, RQLObjects inputObjects)
	{
		final RQLRequest request = new ExecuteRequest(robotURL, inputObjects);
		return request(request);
	}

	/**
	 * <p>
	 * Performs the execute request specified by the given robot URL, and with
	 * the given input object passed in to the request.
	 * </p>
	 * 
	 * @param robotURL
	 * <p>
	 * The URL of the robot to execute
	 * </p>
	 * 
	 * @param inputObject
	 * <p>
	 * Additional input to the robot.
	 * </p>
	 * 
	 * <p>
	 * A future that can be used to cancel and/or obtain responses as Server
	 * execution events can occur.
	 * </p>
	 */
	public FutureRQLResult execute(String robotURL, RQLObject inputObject)
	{
		// The single object is wrapped in an RQLObjects of one element, so the same ExecuteRequest
		// constructor serves both overloads.
		final RQLRequest request = new ExecuteRequest(robotURL, new RQLObjects(
				inputObject));
		return request(request);
	}

	/**
	 * <p>
	 * Performs the given request, executing in backgroun threads while the
	 * current thread returns a future to the items that will be available in the
	 * future.
	 * </p>
	 * 
	 * @param request
	 * <p>
	 * The request to execute
	 * </p>
	 * 
	 * @return
	 * <p>
	 * A future that can be used to cancel and/or obtain responses as Server
	 * execution events can occur.
	 * </p>
	 */
	public FutureRQLResult request(RQLRequest request)
	{
		// The future exists before the thread starts, so the runnable and its handler can report
		// to it from the first event. The caller gets it back without waiting for any work.
		FutureRQLResult futureResult = new FutureRQLResult(request, _engine);
		ConcurrentExecutionRunnable runnable = new ConcurrentExecutionRunnable(
				_engine, request, futureResult, _handler);
		// One new thread per request, with no pool and no cap. N requests mean N threads running
		// at once.
		Thread thread = new Thread(runnable);
		thread.start();
		return futureResult;
	}

	/**
	 * <p>
	 * Performs the robot URL execute requests specified by the given list of
	 * robot URLs, each using the given set of (global) input objects. This method
	 * will block until all of the execute requests have been completed. The
	 * returned list will contain an individual requests result for each robot
	 * URL.
	 * </p>
	 * 
	 * @param robotURLs
	 * <p>
	 * The set of robot URLs to execute in parallel
	 * </p>
	 * 
	 * @param inputObjects
	 * <p>
	 * The input objects to use for all of the execute requests
	 * </p>
	 * 
	 * <p>
	 * A list of futures that can be used to cancel and/or obtain responses as
	 * Server execution events can occur.
	 * </p>
	 */
	public List parallelExecute(List robotURLs, RQLObjects inputObjects)
	{
		// Each element is cast to String, and any other type throws ClassCastException before any
		// request has started. Every request shares the same inputObjects instance.
		List<ExecuteRequest> requests = new ArrayList<ExecuteRequest>();
		Iterator i = robotURLs.iterator();
		while (i.hasNext())
		{
			String robotURL = (String) i.next();
			requests.add(new ExecuteRequest(robotURL, inputObjects));
		}
		return parallelRequests(requests);
	}

	/**
	 * <p>
	 * Performs the robot URL execute requests specified by the given list of
	 * robot URLs, each using the given input objects. This method will block
	 * until all of the execute requests have been completed. The returned list
	 * will contain an individual requests result for each robot URL.
	 * </p>
	 * 
	 * @param robotURLs
	 * <p>
	 * The set of robot URLs to execute in parallel
	 * </p>
	 * 
	 * @param inputObject
	 * <p>
	 * The input objects to use for all of the execute requests
	 * </p>
	 * 
	 * <p>
	 * A list of futures that can be used to cancel and/or obtain responses as
	 * Server execution events can occur.
	 * </p>
	 */
	public List parallelExecute(List robotURLs, RQLObject inputObject)
	{
		// The object is wrapped once, so all robot URLs receive the same RQLObjects instance.
		return parallelExecute(robotURLs, new RQLObjects(inputObject));
	}

	/**
	 * <p>
	 * Performs the robot URL execute requests specified by the given list of
	 * robot URLs. This method will block until all of the execute requests have
	 * been completed. The returned list will contain an individual requests
	 * result for each robot URL.
	 * </p>
	 * 
	 * @param robotURLs
	 * <p>
	 * The set of robot URLs to execute in parallel
	 * </p>
	 * 
	 * <p>
	 * A list of futures that can be used to cancel and/or obtain responses as
	 * Server execution events can occur.
	 * </p>
	 */
	public List parallelExecute(List robotURLs)
	{
		// Same String cast as above; these requests carry no input objects.
		List<ExecuteRequest> executeRequests = new ArrayList<ExecuteRequest>();
		Iterator i = robotURLs.iterator();
		while (i.hasNext())
		{
			String robotURL = (String) i.next();
			executeRequests.add(new ExecuteRequest(robotURL));
		}
		return parallelRequests(executeRequests);
	}

	/**
	 * <p>
	 * Executes the given list of requests in parallel, blocking until all
	 * requests have obtained results. It is expected that the given list only
	 * contain RQL requests.
	 * </p>
	 * 
	 * @param requests
	 * <p>
	 * The list of requests.
	 * </p>
	 * 
	 * @return
	 * <p>
	 * A list of futures with result results obtained
	 * </p>
	 */
	public List<FutureRQLResult> parallelRequests(List requests)
	{
		// Futures are kept in request order, so element k of the result belongs to request k.
		List<FutureRQLResult> futureResults = new ArrayList<FutureRQLResult>(
				requests.size());

		// Start all of the requests.
		Iterator i = requests.iterator();
		// All threads start before any waiting, so the requests run concurrently and the total
		// wait is set by the slowest one rather than the sum.
		while (i.hasNext())
		{
			// A non-RQLRequest element throws ClassCastException here, after the earlier requests
			// have already been started.
			RQLRequest rqlRequest = (RQLRequest) i.next();
			futureResults.add(request(rqlRequest));
		}

		// Block until all of the futures have had results obtained.
		i = futureResults.iterator();
		while (i.hasNext())
		{
			FutureRQLResult futureRQLResult = (FutureRQLResult) i.next();
			try
			{
				// Waiting in list order costs nothing extra, because every request is already
				// running; a later request that finished early is simply found ready.
				futureRQLResult.waitUntilReady();
			} catch (InterruptedException e)
			{
				// The interrupt flag is restored for the caller and waiting stops. The returned
				// list may then hold futures that are still running, so callers cannot assume
				// every result is ready.
				Thread.currentThread().interrupt();
				break;
			}
		}

		// Return the list of futures.
		return futureResults;
	}

	/**
	 * <p>
	 * Issues a stop command for the given execution id.
	 * </p>
	 *
	 * @param executionId
	 * <p>
	 * The execution id of the process to stop
	 * </p>
	 *
	 * <p>
	 * A future that can be used to cancel and/or obtain responses as Server
	 * execution events can occur for this stop request.
	 * </p>
	 */
	public FutureRQLResult stop(String executionId)
	{
		// A stop goes through the same thread-per-request path. It returns its own future,
		// separate from the future of the execution being stopped.
		final RQLRequest request = new StopRequest(executionId);
		return request(request);
	}


	/**
	 * <p>
	 * Returns the RQLEngine that this object object is using to perform RQL
	 * requests.
	 * </p>
	 * 
	 * @return
	 * <p>
	 * this object object is using to perform RQL requests.
	 * </p>
	 */
	public RQLEngine getRQLEngine()
	{
		return _engine;
	}

	/**
	 * <p>
	 * Returns the RQLHandler that this object object is using to deal with RQL
	 * handler events.
	 * </p>
	 * 
	 * @return
	 * <p>
	 * this object object is using to deal with RQLHandler events.
	 * </p>
	 */
	public RQLHandler getRQLHandler()
	{
		return _handler;
	}

	/**
	 * <p>
	 * Implements a runnable that executes a request and notifies a future
	 * associated with the request that the request has been completed.
	 * </p>
	 * 
	 */
	private static class ConcurrentExecutionRunnable implements Runnable
	{
		/**
		 * <p>
		 * The request being run.
		 * </p>
		 */
		private final RQLRequest _request;

		/**
		 * <p>
		 * The engine in which the request is to be executed.
		 * </p>
		 */
		private final RQLEngine _engine;

		/**
		 * <p>
		 * The future to notify when the request has beecompleted.
		 * </p>
		 */
		private final FutureRQLResult _future;

		/**
		 * <p>
		 * The handler to use to deal with messages during concurrent execution.
		 * </p>
		 */
		private final RQLHandler _handler;

		/**
		 * <p>
		 * Initializes the concurrent runnable for the given parameters.
		 * </p>
		 * 
		 * @param engine
		 * <p>
		 * The RQLEngine used to execute the request
		 * </p>
		 */
		public ConcurrentExecutionRunnable(RQLEngine engine, RQLRequest request,
				FutureRQLResult future, RQLHandler handler)
		{
			_engine = engine;
			_request = request;
			_future = future;
			_handler = handler;
		}

		/**
		 * <p>
		 * @see java.lang.Runnable#run()
		 * </p>
		 */
		@Override
		public void run()
		{
			// Each outcome is handed to the future through its own setter, so the future learns of
			// failures as well as results.
			try
			{
				// Set the _handler back on the client and notify futures.
				RQLHandler futureHandler = new ConcurrentExecutionRQLHandler(
						_future, _handler);

				// Perform the request.
				List<RQLResponse> responses;

				// This blocks the background thread until the engine has every response. Progress
				// reaches the future earlier, through futureHandler.
				responses = _engine.request(_request, futureHandler);
				RQLResult result = new RQLResult(_request, responses);
				_future.set(result);
			} catch (RQLException e)
			{
				_future.setRQLException(e);
			} catch (RuntimeException e)
			{
				// This includes the IllegalStateException that DefaultRQLEngine throws when it
				// could not be initialised.
				_future.setRuntimeException(e);
			} catch (Error e)
			{
				if (_DEBUG.isOn())
				{
					_DEBUG
							.log("Uncaught Error in ConcurrentExecutionRunnable.run()", e);
				}
				// The future is told first. The Error is then rethrown, so it still ends this
				// thread as uncaught.
				_future.fatalError(e);
				throw e;
			}
		}
	}

	/**
	 * <p>
	 * Handler that updates the future with the execution status and id, and
	 * forwards events to the wrapped handler.
	 * </p>
	 */
	private static class ConcurrentExecutionRQLHandler extends
			DemultiplexingRQLHandler
	{
		/**
		 * <p>
		 * The future to notify when the request has beecompleted.
		 * </p>
		 */
		private final FutureRQLResult _future;

		/**
		 * <p>
		 * The handler to use to deal with messages during concurrent execution.
		 * </p>
		 */
		private final RQLHandler _handler;

		/**
		 * <p>
		 * Initializes the ConcurrentExecutionRQLHandler.
		 * </p>
		 * 
		 * @param futureResult
		 * 
		 * @param handler
		 * <p>
		 * The handler to use to deal with messages during concurrent execution.
		 * </p>
		 */
		public ConcurrentExecutionRQLHandler(FutureRQLResult futureResult,
				RQLHandler handler)
		{
			_future = futureResult;
			_handler = handler;
		}

		/**
		 * <p>
		 * @see com.torvelia.robosuite.api.java.rql.engine.DemultiplexingRQLHandler#handleError(com.torvelia.robosuite.api.java.rql.RQLException)
		 * </p>
		 */
		@Override
		public void handleError(RQLException error) throws RQLException
		{
			// Errors go straight to the wrapped handler, without passing through the superclass.
			_handler.handleError(error);
		}

		/**
		 * <p>
		 * @see com.torvelia.robosuite.api.java.rql.engine.DemultiplexingRQLHandler#handleFatal(com.torvelia.robosuite.api.java.rql.RQLException)
		 * </p>
		 */
		@Override
		public void handleFatal(RQLException error) throws RQLException
		{
			_handler.handleFatal(error);
		}

		/**
		 * <p>
		 * @see com.torvelia.robosuite.api.java.rql.engine.DemultiplexingRQLHandler#handleResponse(com.torvelia.robosuite.api.java.rql.construct.RQLResponse)
		 * </p>
		 */
		@Override
		public void handleResponse(RQLResponse response) throws RQLException
		{
			// The superclass dispatches first, then the wrapped handler sees the same response. If
			// the first call throws an RQLException, the wrapped handler is skipped.
			super.handleResponse(response);
			_handler.handleResponse(response);
		}

		/**
		 * <p>
		 * @see com.torvelia.robosuite.api.java.rql.engine.DemultiplexingRQLHandler#handleServerExecutionEvent(com.torvelia.robosuite.api.java.rql.construct.ServerExecutionEventResponse)
		 * </p>
		 */
		@Override
		public void handleServerExecutionEvent(ServerExecutionEventResponse response)
				throws RQLException
		{
			// The future is updated before the superclass dispatches the event, so anything
			// reached from there already sees the new status. START_REQUESTED is the only event
			// that records the execution id. Events other than the three listed leave the status
			// unchanged.
			ExecutionEvent eventType = response.getExecutionEvent();
			if (eventType == ExecutionEvent.START_REQUESTED)
			{
				_future.setExecutionStatus(ExecutionStatus.PENDING);
				_future.setExecutionId(response.getExecutionId());
			} else if (eventType == ExecutionEvent.STARTED)
			{
				_future.setExecutionStatus(ExecutionStatus.RUNNING);
			} else if (eventType == ExecutionEvent.ENDED)
			{
				_future.setExecutionStatus(ExecutionStatus.COMPLETED);
			}
			super.handleServerExecutionEvent(response);
		}
	}
}
