package stub.robotserver;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.ExecuteRequest;
import com.torvelia.robosuite.api.java.rql.construct.ExecutionEvent;
import com.torvelia.robosuite.api.java.rql.construct.PingRequest;
import com.torvelia.robosuite.api.java.rql.construct.PingResponse;
import com.torvelia.robosuite.api.java.rql.construct.RQLObject;
import com.torvelia.robosuite.api.java.rql.construct.RQLObjects;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RobotErrorResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotOutputObjectResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotStatus;
import com.torvelia.robosuite.api.java.rql.construct.ServerErrorResponse;
import com.torvelia.robosuite.api.java.rql.construct.ServerExecutionEventResponse;
import com.torvelia.robosuite.api.java.rql.construct.ShutdownMethod;
import com.torvelia.robosuite.api.java.rql.construct.ShutdownRequest;
import com.torvelia.robosuite.api.java.rql.construct.StatusRequest;
import com.torvelia.robosuite.api.java.rql.construct.StatusResponse;
import com.torvelia.robosuite.api.java.rql.construct.StopRequest;
import com.torvelia.robosuite.api.java.rql.construct.statistics.DataPoint;
import com.torvelia.robosuite.api.java.rql.construct.statistics.ExecutionStatistics;
import com.torvelia.robosuite.api.java.rql.construct.statistics.StatisticsRequest;
import com.torvelia.robosuite.api.java.rql.construct.statistics.StatisticsResponse;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The request handling of the stand-in robot server ({@link RobotServerStandIn} describes the rules
 * it follows). It knows no transport: it takes one {@link RQLRequest} and writes its responses to a
 * {@link ResponseSink}, so every transport (plain sockets, multiplexing, TLS and JMS)
 * shares the same handling and the same server state. Thread-safe: each request runs on its
 * caller's thread.
 */
public class RequestHandler {

    /** Version reported by ping. */
    public static final String VERSION = "stand-in";

    /** Robot slots reported by ping when none are given. */
    public static final int DEFAULT_SLOTS = 10;

    /** Input attribute that makes an execution hold before returning its object (milliseconds). */
    public static final String HOLD_ATTRIBUTE = "holdMillis";

    /** Ending of the robot URLs the stand-in can "run". */
    public static final String ROBOT_SUFFIX = ".robot";

    private final int _slots;
    private final String _commandLine;
    private final Runnable _onShutdown;
    private final String _serverInstanceId = UUID.randomUUID().toString();
    private final Map<String, Execution> _executions = new ConcurrentHashMap<>();
    private final AtomicInteger _robotRuns = new AtomicInteger();
    private volatile long _startTime = System.currentTimeMillis();
    private volatile boolean _shuttingDown;
    private volatile String _licenseType = PingResponse.LICENSE_TYPE_PRODUCTION;

    // figures for statistics
    private final AtomicInteger _executionCount = new AtomicInteger();
    private final AtomicInteger _stoppedCount = new AtomicInteger();
    private final AtomicInteger _rejectedCount = new AtomicInteger();
    private final AtomicInteger _robotErrorCount = new AtomicInteger();
    private final AtomicLong _executionTime = new AtomicLong();
    private final AtomicLong _returnedObjects = new AtomicLong();

    /**
     * @param slots       robot slots reported by ping
     * @param commandLine command line reported by ping
     * @param onShutdown  run once a shutdown request (not a restart) has been carried out; a
     *                    transport stops listening there
     */
    public RequestHandler(int slots, String commandLine, Runnable onShutdown) {
        _slots = slots;
        _commandLine = commandLine;
        _onShutdown = onShutdown;
    }

    /** Answers one request. Returns when every response to it has been written. */
    public void handle(RQLRequest request, ResponseSink sink) throws RQLException {
        if (request instanceof ExecuteRequest) {
            execute((ExecuteRequest) request, sink);
        } else if (request instanceof StopRequest) {
            stop((StopRequest) request, sink);
        } else if (request instanceof PingRequest) {
            sink.send(ping());
        } else if (request instanceof StatusRequest) {
            sink.send(status());
        } else if (request instanceof StatisticsRequest) {
            sink.send(statistics());
        } else if (request instanceof ShutdownRequest) {
            shutdown((ShutdownRequest) request);
        } else {
            sink.send(new ServerErrorResponse(new Date(), "Unsupported request: " + request));
        }
    }

    /** Whether an execution with that id runs here (a transport that multicasts stops asks). */
    public boolean isRunning(String executionId) {
        return executionId != null && _executions.containsKey(executionId);
    }

    /** Sets the licence type reported by ping (Production when not set). */
    public void setLicenseType(String licenseType) {
        _licenseType = licenseType;
    }

    /** The number of executions started so far (which stand-in a request went to). */
    public int getExecutionCount() {
        return _executionCount.get();
    }

    /** Ends every running execution with STOPPED (used when the stand-in is stopped). */
    public void stopAll() {
        for (Execution execution : _executions.values()) {
            execution.stop();
        }
    }

    private void execute(ExecuteRequest request, ResponseSink sink) throws RQLException {
        String robotURL = request.getRobotURL();
        if (_shuttingDown) {
            _rejectedCount.incrementAndGet();
            sink.send(new ServerErrorResponse(new Date(), "The server is shutting down."));
            return;
        }
        if (robotURL == null || !robotURL.endsWith(ROBOT_SUFFIX)) {
            _rejectedCount.incrementAndGet();
            sink.send(new ServerErrorResponse(new Date(), "Unable to load robot " + robotURL
                    + ": not a robot file (the name must end with " + ROBOT_SUFFIX + ")."));
            return;
        }

        String executionId = request.getExecutionId() != null ? request.getExecutionId()
                : UUID.randomUUID().toString();
        int robotRunId = _robotRuns.incrementAndGet();
        Execution execution = new Execution(robotURL, executionId);
        _executions.put(executionId, execution);
        _executionCount.incrementAndGet();
        try {
            // START_REQUESTED is where clients (ConcurrentRobotExecutor, hot standby) learn the id
            sink.send(new ServerExecutionEventResponse(new Date(), ExecutionEvent.START_REQUESTED, executionId));
            sink.send(new ServerExecutionEventResponse(new Date(), ExecutionEvent.STARTED, executionId));
            RQLObjects inputs = request.getInputObjects();
            for (int i = 0; inputs != null && i < inputs.size() && !execution.isStopped(); i++) {
                RQLObject input = inputs.getObject(i);
                Object hold = input.get(HOLD_ATTRIBUTE);
                if (hold instanceof Number && execution.await(((Number) hold).longValue())) {
                    break;
                }
                if (input.getAttributes().isEmpty()) {
                    _robotErrorCount.incrementAndGet();
                    sink.send(new RobotErrorResponse(new Date(), robotURL, executionId, robotRunId, 0,
                            "Input object " + input.getName() + " has no attributes to return.",
                            "input " + (i + 1), String.valueOf(i + 1)));
                } else {
                    _returnedObjects.incrementAndGet();
                    sink.send(new RobotOutputObjectResponse(new Date(), robotURL, executionId, robotRunId, 0, input));
                }
            }
            if (execution.isStopped()) {
                _stoppedCount.incrementAndGet();
                sink.send(new ServerExecutionEventResponse(new Date(), ExecutionEvent.STOPPED, executionId));
            } else {
                sink.send(new ServerExecutionEventResponse(new Date(), ExecutionEvent.ENDED, executionId));
            }
        } finally {
            _executions.remove(executionId);
            _executionTime.addAndGet(System.currentTimeMillis() - execution.startTime);
        }
    }

    private void stop(StopRequest request, ResponseSink sink) throws RQLException {
        Execution execution = _executions.get(String.valueOf(request.getExecutionId()));
        if (execution == null) {
            sink.send(new ServerErrorResponse(new Date(), "No running execution with id " + request.getExecutionId()));
            return;
        }
        execution.stop();
        sink.send(new ServerExecutionEventResponse(new Date(), ExecutionEvent.STOP_REQUESTED, execution.executionId));
    }

    private PingResponse ping() {
        long now = System.currentTimeMillis();
        Runtime runtime = Runtime.getRuntime();
        return new PingResponse(new Date(now), VERSION, InetAddress.getLoopbackAddress().getHostAddress(),
                _shuttingDown ? PingResponse.STATUS_SHUTTING_DOWN : PingResponse.STATUS_RUNNING,
                _slots, 0, _serverInstanceId, new HashSet<>(_executions.keySet()), new HashSet<>(),
                _licenseType, now - _startTime, _commandLine,
                runtime.maxMemory(), runtime.availableProcessors());
    }

    private StatusResponse status() {
        List<RobotStatus> statuses = new ArrayList<>();
        for (Execution execution : _executions.values()) {
            HashMap<String, Object> properties = new HashMap<>();
            properties.put(RobotStatus.ROBOT_URL, execution.robotURL);
            properties.put(RobotStatus.EXECUTION_ID, execution.executionId);
            properties.put(RobotStatus.START_TIME_CLIENT, new Date(execution.startTime));
            properties.put(RobotStatus.STATUS, execution.isStopped() ? "Stopping" : "Running");
            statuses.add(new RobotStatus(properties));
        }
        return new StatusResponse(statuses, new Date());
    }

    private StatisticsResponse statistics() {
        ExecutionStatistics snapshot = new ExecutionStatistics(_executionTime.get(), _executionCount.get(),
                _stoppedCount.get(), _rejectedCount.get(), 0, 0, 0, _robotErrorCount.get(), 0, 0, 0, 0, 0,
                _returnedObjects.get());
        Runtime runtime = Runtime.getRuntime();
        DataPoint queued = new DataPoint(0);
        DataPoint executing = new DataPoint(_executions.size());
        DataPoint clipSessions = new DataPoint(0);
        DataPoint memory = new DataPoint(runtime.totalMemory() - runtime.freeMemory());
        DataPoint cpu = new DataPoint(0);
        DataPoint kcu = new DataPoint(0);
        DataPoint waitTime = new DataPoint(0);
        return new StatisticsResponse(new Date(), Collections.singletonList(snapshot), snapshot,
                Collections.singletonList(queued), Collections.singletonList(executing),
                Collections.singletonList(clipSessions), Collections.singletonList(memory),
                Collections.singletonList(cpu), Collections.singletonList(kcu), Collections.singletonList(waitTime),
                queued, executing, clipSessions, memory, cpu, kcu, waitTime);
    }

    /**
     * Refuses new executions, then waits for the running ones (WAIT_FOR_EXECUTIONS_TO_COMPLETE*,
     * at most the request's timeout in seconds when that is above 0) or stops them (the other
     * methods), and stops listening; the *_RESTART methods serve again instead, with a new start
     * time. The request gets no response; its connection closes when this is done.
     */
    private void shutdown(ShutdownRequest request) {
        int method = request.getShutdownMethod() == null ? ShutdownMethod.IMMEDIATE.getValue()
                : request.getShutdownMethod().getValue();
        boolean wait = method == ShutdownMethod.WAIT_FOR_EXECUTIONS_TO_COMPLETE.getValue()
                || method == ShutdownMethod.WAIT_FOR_EXECUTIONS_TO_COMPLETE_THEN_RESTART.getValue();
        boolean restart = method == ShutdownMethod.WAIT_FOR_EXECUTIONS_TO_COMPLETE_THEN_RESTART.getValue()
                || method == ShutdownMethod.STOP_EXECUTIONS_FIRST_THEN_RESTART.getValue()
                || method == ShutdownMethod.IMMEDIATE_RESTART.getValue();
        _shuttingDown = true;
        long deadline = request.getTimeout() > 0 ? System.currentTimeMillis() + request.getTimeout() * 1000L
                : Long.MAX_VALUE;
        while (wait && !_executions.isEmpty() && System.currentTimeMillis() < deadline) {
            sleep(50);
        }
        stopAll();
        while (!_executions.isEmpty()) {
            sleep(10);
        }
        if (restart) {
            _startTime = System.currentTimeMillis();
            _shuttingDown = false;
        } else if (_onShutdown != null) {
            _onShutdown.run();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** One running execution. */
    private static final class Execution {
        final String robotURL;
        final String executionId;
        final long startTime = System.currentTimeMillis();
        private final CountDownLatch _stopped = new CountDownLatch(1);

        Execution(String robotURL, String executionId) {
            this.robotURL = robotURL;
            this.executionId = executionId;
        }

        void stop() {
            _stopped.countDown();
        }

        boolean isStopped() {
            return _stopped.getCount() == 0;
        }

        /** Holds for the given time; true if the execution was stopped meanwhile. */
        boolean await(long millis) {
            try {
                return _stopped.await(millis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return true;
            }
        }
    }
}
