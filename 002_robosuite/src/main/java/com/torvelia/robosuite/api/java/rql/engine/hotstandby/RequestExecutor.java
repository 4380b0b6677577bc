package com.torvelia.robosuite.api.java.rql.engine.hotstandby;

import com.torvelia.robosuite.api.java.repository.construct.Cluster;
import com.torvelia.robosuite.api.java.repository.construct.RoboServer;
import com.torvelia.robosuite.api.java.repository.engine.RepositoryClient;
import com.torvelia.robosuite.api.java.repository.engine.RepositoryClientException;
import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.RQLResult;
import com.torvelia.robosuite.api.java.rql.Request;
import com.torvelia.robosuite.api.java.rql.construct.ExecuteRequest;
import com.torvelia.robosuite.api.java.rql.construct.ExecutionEvent;
import com.torvelia.robosuite.api.java.rql.construct.PingRequest;
import com.torvelia.robosuite.api.java.rql.construct.PingResponse;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.rql.construct.ServerExecutionEventResponse;
import com.torvelia.robosuite.api.java.rql.engine.DefaultRQLHandler;
import com.torvelia.robosuite.api.java.rql.engine.IncompatibleJavaVersionError;
import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.RQLHandler;
import com.torvelia.robosuite.api.java.rql.engine.dist.NoRQLEngineAvailableException;
import com.torvelia.robosuite.api.java.rql.engine.remote.StartupCheck;
import com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing.DefaultRQLEngineFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *
 * This class represents a RoboServer Cluster. It handles several concerns for the developer:<br>
 * <ul>
 * <li>It sends each request to the active RoboServer with the most available slots.</li>
 * <li>If there are no available slots on the cluster the class throws a
 * {@link CapacityExceededException}</li>
 * <li>If a RoboServer goes offline instead of a {@link RQLException} the class works with the other available servers. It will
 * re-try periodically to connect to the offline RoboServers until they are again online. (Every minute)</li>
 * </ul>
 * <p>
 * This class can receive it's configuration directly using the {@link Cluster} or {@link RoboServer} class or through retrieving it from the
 * RoboSuite Repository. Note that if any servers are added or removed while this RequestExecutor is configured to the Repository it
 * will throw an IllegalStateException.
 * <p>
 * Also, the Cluster's servers list is used add offline servers, so, if the {@link Cluster}'a empty no {@link RoboServer} will be added
 * to this RequestExecutor.
 * <p>
 * The Repository version of the constructor can receive the repositoryRefreshInterval. This number indicates the number of seconds
 * between updates of the Repository Cluster configuration. If for example there is a new {@link RoboServer} in the Cluster
 * it will update the configuration within repositoryRefreshInterval seconds. If the repository can't be accessed it will attempt to
 * re-connect.
 * <p>
 * Refer to {@link #ensureCapacity()} and  {@link #execute(Request)}
 * </p>
 *
 */
public class RequestExecutor {
    /**
     * Shared by every instance built without an explicit logger.
     */
    private static final ExecutorLogger DEFAULT_LOGGER = new DefaultExecutorLogger();

    /**
     * One factory instance, shared by every executor that does not supply its own.
     */
    private static final RQLEngineFactory _DEFAULT_ENGINE_FACTORY = new DefaultRQLEngineFactory();

    /**
     * The ping carries no per-server data, so one instance is reused for every ping.
     */
    private static final PingRequest PING_REQUEST = new PingRequest();
    /**
     * One minute between health checks. Also used as the join timeout in shutdown().
     */
    private static final long PING_INTERVAL_MS = 60000;
    /**
     * Guards the server collections, the execution counter, _refreshing and _clusterLicense.
     */
    private final Object _mutex = new Object();

    /**
     * Servers move between this map and _offlineServers only under _mutex, and each move removes
     * from one before adding to the other, so a server is never in both.
     */
    private Map<RoboServer,RSInfo> _onlineServers = new HashMap<RoboServer, RSInfo>();
    /**
     * Every server configured for this executor. Membership here decides whether an add or remove
     * takes effect.
     */
    private RoboServerList _knownServers = new RoboServerList();
    private RoboServerList _offlineServers = new RoboServerList();
    /**
     * Combined with _executionSuffix to form generated ids: a count of 12 with suffix "1a2b" gives
     * "121a2b".
     */
    private long _executionCount = 0;

    /**
     * Set while a refresh runs, so an overlapping refresh returns at once instead of running
     * twice.
     */
    private boolean _refreshing = false;
    /**
     * Read by every ping when creating an engine. In repository mode it is replaced on each
     * refresh.
     */
    private boolean _ssl = false;
    /**
     * Taken from the first successful ping and then kept; every RSInfo is built or updated against
     * it.
     */
    private String _clusterLicense;

    private ExecutorLogger _executor;
    private RQLEngineFactory _engineFactory;
    /**
     * Hex start time, so ids from executors created in different milliseconds differ even though
     * each counter starts at 0.
     */
    private final String _executionSuffix = Long.toHexString(System.currentTimeMillis());
    /**
     * Volatile so the background threads see the flag set by shutdown() without taking _mutex.
     */
    private volatile boolean _shutdown = false;
    /**
     * Stays null when built from a Cluster; only the repository constructors start this thread.
     */
    private RefreshThread _refreshThread;
    private PingThread _pingThread;
    /**
     * Non-null marks repository mode, in which addRoboServer and removeRoboServer throw.
     */
    private RepositoryClient _client;
    private String _clusterName;

    /**
     * Creates a RobotServerCluster to work with a cluster represented and described by an instance of a
     * {@link Cluster} class.
     * <p>The RQLEngineFactory created will be the {@link DefaultRQLEngineFactory}</p>
     * @param cluster
     */
    public RequestExecutor(Cluster cluster) {
        this(cluster,DEFAULT_LOGGER,_DEFAULT_ENGINE_FACTORY);
    }


    /**
     * Creates a RobotServerCluster to work with a cluster represented and described by an instance of a
     * {@link Cluster} class.
     * <p>The RQLEngineFactory created will be the {@link DefaultRQLEngineFactory}</p>
     * @param cluster
     * @param executorLogger Implementation for customizing event logging.
     */
    public RequestExecutor(Cluster cluster, ExecutorLogger executorLogger) {
        this(cluster,executorLogger,_DEFAULT_ENGINE_FACTORY);
    }

    /**
     * Creates a RobotServerCluster to work with a cluster represented and described by an instance of a
     * {@link Cluster} class.
     * @param cluster The cluster information.
     * @param executorLogger Implementation for customizing event logging.
     * @param rqlEngineFactory The factory that this class will use to create the engines of the RoboServers.
     */
    public RequestExecutor(Cluster cluster, ExecutorLogger executorLogger, RQLEngineFactory rqlEngineFactory) {
        _ssl = cluster.isSsl();
        _clusterName = cluster.getName();
        _executor = executorLogger;
        _engineFactory = rqlEngineFactory;
        // Duplicates in the array are skipped by internalAddServer. Each new server is pinged
        // before the constructor returns.
        RoboServer[] servers = cluster.getServers();
        for (RoboServer server : servers) {
            internalAddServer(server);
        }
        // The ping thread starts only after every initial server has been pinged once.
        startPingThread();
    }

    /**
     * Creates a RoboServerCluster to work with a cluster that will be automatically added and updated from the Repository.
     * <p>Catching the {@link RepositoryClientException} to recover from the error then will allow the user to
     * re-intent this request when connection is online</p>.
     * <p>The RQLEngineFactory created will the {@link DefaultRQLEngineFactory}</p>
     *
     * @param repositoryClient The {@link RepositoryClient}
     * @param clusterName The name of the cluster we are working with
     * @throws RepositoryClientException in case there is an error to connect to the repository or if the give cluster doesn't
     *                                   exist.
     * @throws IncompatibleJavaVersionError if the cluster uses SSL and the java version is lower than 1.5
     */
    public RequestExecutor(RepositoryClient repositoryClient, String clusterName) throws RepositoryClientException {
        // The default refresh interval is 2 * 60 = 120 seconds.
        this(repositoryClient,clusterName, 2 * 60, _DEFAULT_ENGINE_FACTORY,DEFAULT_LOGGER);
    }

    /**
     *
     * @param repositoryClient The {@link RepositoryClient}
     * @param clusterName The name of the cluster we are working with
     * @param repositoryRefreshInterval Interval in seconds between server list refersh attempts. Minimum 1.
     * @throws RepositoryClientException in case there is an error to connect to the repository or if the give cluster doesn't
     *                                   exist.
     * @throws IncompatibleJavaVersionError if the cluster uses SSL and the java version is lower than 1.5
     * @throws IllegalArgumentException when repositoryRefershInterval is less than 1
     */
    public RequestExecutor(RepositoryClient repositoryClient, String clusterName, long repositoryRefreshInterval) throws RepositoryClientException {
        this(repositoryClient, clusterName,repositoryRefreshInterval, _DEFAULT_ENGINE_FACTORY,DEFAULT_LOGGER);
    }

    /**
     *
     * @param repositoryClient The {@link RepositoryClient}
     * @param clusterName  The name of the cluster we are working with
     * @param repositoryRefreshInterval Interval in seconds between server list refersh attempts. Minimum 1.
     * @param executorLogger Implementation for customizing event logging.
     * @throws RepositoryClientException in case there is an error to connect to the repository or if the give cluster doesn't
     *                                   exist.
     * @throws IncompatibleJavaVersionError if the cluster uses SSL and the java version is lower than 1.5
     * @throws IllegalArgumentException when repositoryRefershInterval is less than 1
     */
    public RequestExecutor(RepositoryClient repositoryClient, String clusterName, long repositoryRefreshInterval, ExecutorLogger executorLogger) throws RepositoryClientException {
        this(repositoryClient, clusterName, repositoryRefreshInterval, _DEFAULT_ENGINE_FACTORY,executorLogger);
    }

    /**
     *
     * @param repositoryClient The {@link RepositoryClient}
     * @param clusterName The name of the cluster we are working with
     * @param repositoryRefreshInterval Interval in seconds between server list refersh attempts. Minimum 1.
     * @param rqlEngineFactory        The factory that this class will use to create the engines of the RoboServers.
     * @param executorLogger Implementation for customizing event logging.
     * @throws RepositoryClientException in case there is an error to connect to the repository or if the give cluster doesn't
     *                                   exist.
     * @throws IncompatibleJavaVersionError if the cluster uses SSL and the java version is lower than 1.5
     * @throws IllegalArgumentException when repositoryRefershInterval is less than 1
     */
    public RequestExecutor(RepositoryClient repositoryClient, String clusterName, long repositoryRefreshInterval,
                           RQLEngineFactory rqlEngineFactory, ExecutorLogger executorLogger) throws RepositoryClientException {
        // Checked before any field is set, so no thread is started for a rejected interval.
        if (repositoryRefreshInterval<1L){
            throw new IllegalArgumentException("The repositoryRefreshInterval must be a whole positive number");
        }

        _client = repositoryClient;
        _clusterName = clusterName;
        _engineFactory = rqlEngineFactory;
        _executor = executorLogger;
        // The first refresh runs on the calling thread, so a missing cluster or repository error
        // reaches the caller before any thread starts.
        refreshClustersFromRepository();
        // Seconds to milliseconds: 120 becomes 120000.
        _refreshThread = new RefreshThread(this, repositoryRefreshInterval * 1000);
        // A daemon thread does not keep the JVM alive if shutdown() is never called.
        _refreshThread.setDaemon(true);
        _refreshThread.start();
        startPingThread();
    }

    /**
     * Executes the given request.
     *
     * @param request The request that will be executed
     * @return An {@link RQLResult} with the result of the execution, The RQLResult is returned after the request is done.
     * @throws NoRQLEngineAvailableException As long as it doesn't find any RoboServer that is online
     * @throws CapacityExceededException       If there are no available slots in this RoboServerCluster.
     */
    public RQLResult execute(Request request) throws RQLException {
        // Fails fast when no ACTIVE server has a free slot. findMostAvailableSlots checks again,
        // because slots can change in between.
        ensureCapacity();
        // ensureExecuteId then sets the id on this new Request object, not on the argument.
        request = new Request(request);
        // Fills in an id only when none was supplied; a caller-supplied id is kept.
        ensureExecuteId(request);
        ExecuteRequest executeRequest = request.toExecuteRequest();
        // A null handler selects DefaultRQLHandler in request(), and its returned responses become
        // the result.
        List responses = request(executeRequest, null);
        return new RQLResult(executeRequest,responses);
    }


    /**
     * Executes the given request.
     *
     * @param request The request that will be executed
     * @param responseHandler the {@link RobotResponseHandler} that will eb used to handle the Robot's Response
     * @throws NoRQLEngineAvailableException As long as it doesn't find any RoboServer that is online
     * @throws CapacityExceededException       If there are no available slots in this RoboServerCluster.
     */
    public void execute(Request request, RobotResponseHandler responseHandler) throws RQLException {
        ensureCapacity();
        request = new Request(request);
        ensureExecuteId(request);
        ExecuteRequest executeRequest = request.toExecuteRequest();
        // The returned response list is discarded; results reach the caller only through
        // responseHandler.
        request(executeRequest, responseHandler);
    }

    /**
     * Adds a new RoboServer.
     * @param server
     * @return true if the server was added, false if it's already known
     * @throws IllegalStateException if this RoboServerCluster has been configured to work with the repository.
     */
    public boolean addRoboServer(RoboServer server) {
        // In repository mode the server list belongs to the refresh thread.
        if (_client != null) {
            throw new IllegalStateException("You can't add servers if the cluster is synchronized from the Repository");
        }
        return internalAddServer(server);
    }

    /**
     * Removes the RoboServer from this Cluster.
     * @param server
     * @return true if the server was removed
     * @throws IllegalStateException if this RoboServerCluster has been configured to work with the repository.
     */
    public boolean removeRoboServer(RoboServer server) {
        if (_client != null) {
            throw new IllegalStateException("You can't add servers if the cluster is synchronized from the Repository");
        }
        return internalRemoveRoboServer(server);
    }


    /**
     * Daemon, so the thread does not keep the JVM alive. It holds this executor only weakly.
     */
    private void startPingThread() {
        _pingThread = new PingThread(this,PING_INTERVAL_MS);
        _pingThread.setDaemon(true);
        _pingThread.start();
    }

    /**
     * The known list decides: offline and online entries are cleared only for a server that was
     * known. Returns false for an unknown server.
     */
    private boolean internalRemoveRoboServer(RoboServer server) {
        boolean removed;
        synchronized (_mutex) {
           removed = _knownServers.removeRoboServer(server);
            if(removed) {
                _offlineServers.removeRoboServer(server);
                _onlineServers.remove(server);
            }
        }
        return removed;
    }


    /**
     * You should always call shutdown when you are done with a RoboServerCluster. This stops the background updating threads
     * so that you don't run into memory leaks.
     */
    public void shutdown() throws InterruptedException {
        // Set before interrupting, so a thread woken by the interrupt sees the flag and exits.
        _shutdown=true;
        _pingThread.interrupt();
        // Waits at most one ping interval. A thread still blocked inside a ping can outlive this
        // call.
        _pingThread.join(PING_INTERVAL_MS);

        if (_refreshThread != null) {
            // in case it is a blocking request
            _refreshThread.interrupt();
            _refreshThread.join(PING_INTERVAL_MS);
        }
    }

    /**
     * Only ACTIVE servers count. Offline and non-active online servers contribute zero slots.
     */
    private void ensureCapacity() throws CapacityExceededException {
        if (getTotalAvailableSlots() == 0) {
            throw new CapacityExceededException("There are no available slots on the cluster named "+_clusterName);
        }
    }


    private List request(ExecuteRequest request, RobotResponseHandler responseHandler) throws RQLException {
        // Throws NoRQLEngineAvailableException if no ACTIVE server has a free slot.
        final RSInfo foundServer;
        synchronized (_mutex) {
            foundServer = findMostAvailableSlots();
            // Registered under the same lock as the selection, before the request is sent, using
            // the id set by ensureExecuteId.
            foundServer.addRecentlyStartRobot(request.getExecutionId());
        }
        RQLHandler handler;
        if (responseHandler != null) {
            RobotResponseHandlerAdaptor adapter = new RobotResponseHandlerAdaptor(responseHandler, request.getCommonRobotEnvironment().getStopOnAPIException());
            adapter.requestSent(foundServer, request);
            handler = adapter;
        } else {
            handler = new DefaultRQLHandler();
        }
        // Wrapping order: the lifecycle handler is outermost, then this one, then the caller's or
        // default handler. A fatal error therefore first releases the slot, then marks the server
        // offline, then reaches the inner handler.
        handler = new ConnectionLostAwareRQLHandler(handler, foundServer);
        // The engine stored in RSInfo when that server's entry was first built.
        RQLEngine engine = foundServer.rqlEngine;
        RequestLifecycleNotifyingRqlHandler decoratedHandler = new RequestLifecycleNotifyingRqlHandler(foundServer, handler, request);
        return engine.request(request, decoratedHandler);
    }

    private void ensureExecuteId(Request builder) {
        if (builder.getExecutionId() == null) {
            synchronized (_mutex) {
                // The post-increment runs under the lock, so concurrent callers never get the same
                // counter value.
                builder.setExecutionId(_executionCount++ +_executionSuffix);
            }
        }
    }


    /**
     *
     * @param roboServer
     * @return true if the server was added, false if it's already in the list
     */
    private boolean internalAddServer(RoboServer roboServer) {
        // The lists change under the lock, but the ping runs outside it because it does network
        // I/O.
        boolean added = false;
        synchronized (_mutex) {
            if (!_knownServers.containsRoboServer(roboServer)) {
                _knownServers.addRoboServer(roboServer);
                _offlineServers.addRoboServer(roboServer);
                added=true;
            }
        }
        if (added){
            // On success this first ping moves the server from offline to online.
            pingServer(roboServer);
        }
        return added;
    }

    /**
     * Copied under the lock, so pings that block on the network do not hold _mutex, and adds or
     * removes meanwhile do not disturb this iteration.
     */
    private void pingServers() {
        RoboServerList copy;
        synchronized (_mutex) {
            copy = new RoboServerList(_knownServers.toArray());
        }
        Iterator iterator = copy.iterator();
        while(iterator.hasNext()) {
            pingServer((RoboServer) iterator.next());
        }
    }

    /**
     * Slot bookkeeping is changed under the same lock that findMostAvailableSlots reads it with.
     */
    protected void robotDone(RSInfo info, String executionId) {
        synchronized (_mutex) {
            info.removeRunningRobot(executionId);
        }
    }

    /**
     * A new engine is created for every ping; it is kept only when this ping builds a new RSInfo.
     */
    private void pingServer(RoboServer roboServer) {
        try {
            RQLEngine engine = _engineFactory.createEngine(roboServer, _ssl);
            List responses = engine.request(PING_REQUEST,new DefaultRQLHandler());
            // Anything other than exactly one PingResponse counts as offline, the same as a
            // communication failure.
            if (responses.size() == 1) {
                Object response = responses.get(0);
                if (response instanceof PingResponse) {
                    onPingSuccess((PingResponse) response,engine, roboServer);
                } else {
                    serverOffline(roboServer,"RoboServer invalid response to ping, " + response);
                }
            } else {
                serverOffline(roboServer,"RoboServer returned "+responses.size()+" responses in return to Ping, expected exactly 1 response.");
            }
        } catch (RQLException e) {
            serverOffline(roboServer,e.getMessage());
        }
    }

    /**
     * The list is not duplicated, but the logger is told on every failed ping, even for a server
     * already offline.
     */
    private void serverOffline(RoboServer roboServer, String message) {
        synchronized (_mutex) {
            if (!_offlineServers.containsRoboServer(roboServer)) {
                _offlineServers.addRoboServer(roboServer);
            }
             _onlineServers.remove(roboServer);
            _executor.onServerOffline(roboServer,message);
        }
    }

    private void onPingSuccess(PingResponse response, RQLEngine engine, RoboServer roboServer) {
        synchronized (_mutex) {
            // The first successful ping fixes the cluster license for all later RSInfo checks.
            if (_clusterLicense == null) {
                _clusterLicense = response.getLicenseType();
            }
            boolean wasOffline = _offlineServers.containsRoboServer(roboServer);

            // An existing entry is reused and updated rather than rebuilt, so it keeps the same
            // object and engine.
            RSInfo info = _onlineServers.get(roboServer);

            if (info == null) {
                info = new RSInfo(engine, response, roboServer,_clusterLicense);
            } else {
                info.update(response, _clusterLicense);
            }
            // Only a server coming back from offline is inserted; an online server's entry is
            // already in the map.
            if (wasOffline) {
                _offlineServers.removeRoboServer(roboServer);
                _onlineServers.put(roboServer,info);
            }
            // An INVALID_LICENSE server stays in the online map but is never picked, since slot
            // queries consider only ACTIVE servers.
            if (info.getState() == OnlineServerState.INVALID_LICENSE) {
                _executor.onInvalidLicense(roboServer,info.getInvalidLicenseMessage());
            }
        }
    }

    public long getExecutionCount() {
        synchronized (_mutex) {
            return _executionCount;
        }
    }

    /**
     *
     * @return Server with the most available slots.
     * @throws NoRQLEngineAvailableException if there are no servers active or without at least 1 slot available.
     */
    RSInfo findMostAvailableSlots() throws NoRQLEngineAvailableException {
        RSInfo info;
        synchronized (_mutex) {
            List<RSInfo> activeServers = getOnlineServerByState(OnlineServerState.ACTIVE);
            if (activeServers.size() == 0) {
                throw new NoRQLEngineAvailableException();
            }
            // The list is a fresh copy, so sorting it leaves the map untouched. If the first
            // server after the sort has no slots, none do.
            Collections.sort(activeServers, RSInfo.MOST_AVAILABLE_SLOTS);
            info = activeServers.get(0);
            if (info.getAvailableSlots() <= 0) {
                throw new NoRQLEngineAvailableException();
            }
        }
        return info;
    }

    /**
     * The caller must hold _mutex, because this iterates the live map.
     */
    private List<RSInfo> getOnlineServerByState(OnlineServerState state) {
        List<RSInfo> activeServers = new ArrayList<RSInfo>();
        for (RSInfo info : _onlineServers.values()) {
            if (info.getState() == state) {
                activeServers.add(info);
            }
        }
        return activeServers;
    }

    /**
     * Returns the current list of RoboServers that are available now (according to the cluster) to process requests.
     * @return A possibly empty {@link List} of {@link RQLEngine}
     */
    public List<RQLEngine> selectAvailableRQLEngines() {
        // Includes every online server, whatever its state or free slots.
        List<RQLEngine> servers = new ArrayList<RQLEngine>();
        synchronized (_mutex) {
            for (RSInfo info : _onlineServers.values()) {
                servers.add(info.rqlEngine);
            }
        }
        return servers;
    }


    /**
     * Warns when shutdown() was never called. The worker threads hold only weak references, so
     * this can run while they are still alive.
     */
    @Override protected void finalize() throws Throwable {
        super.finalize();
        if (!_shutdown) {
            String message = "Error, the RoboServerCluster was not shutdown, this is likely to cause a memory leak";
            _executor.onShutDownNotCalled(message);
            System.err.println(message);

        }
    }

    /**
     *
     * @return The number of total available slots for this cluster.
     */
    public int getTotalAvailableSlots() {
        synchronized (_mutex) {
            int totalSlots = 0;
            for (RSInfo info : getOnlineServerByState(OnlineServerState.ACTIVE)) {
                totalSlots += info.getAvailableSlots();
            }
            return totalSlots;
        }
    }

    public String getClusterLicense() {
        return _clusterLicense;
    }

    void ping() {
        pingServers();
    }

    /**
     * Used by the refresh thread, so a repository failure is logged and retried next interval
     * instead of ending the thread.
     */
    private void refreshClustersFromRepositoryLogError() {
        try {
            refreshClustersFromRepository();
        } catch (RepositoryClientException e) {
            _executor.onRepositoryException(e);
        }
    }

    /**
     * Refreshes the list of servers that are configured in the repository. If the same server is configured on other
     * cluster names it won't be shared between Request Executors. Each RequestExcutor has it own state and those keep
     * track of the state of a RoboServer in a particular server group.
     * <p>
     * If a server is removed from the list, then it won't be used for Requests execution (Unless added again), and
     * executing robots on that server will persist.
     *
     * @throws RepositoryClientException In case there is not possible to refresh the cluster from the repository.
     */
    void refreshClustersFromRepository() throws RepositoryClientException {
        // The flag is set under the lock, but the repository call runs outside it.
        synchronized (_mutex) {
            if (_refreshing) {
                return;
            }
            _refreshing = true;
        }
        try {
            Cluster[] roboServerClusters = _client.getRoboServerClusters();
            Cluster foundCluster = null;
            for (Cluster cluster : roboServerClusters) {
                if (_clusterName.equals(cluster.getName())) {
                    foundCluster = cluster;
                    break;
                }
            }

            if (foundCluster == null) {
                // Thrown inside the try, so the finally still clears _refreshing.
                throw new RepositoryClientException("The cluster "+_clusterName+" does not exists in repository");
            }

            boolean wasSSL = _ssl;
            // SSL clusters need Java 1.5 or higher. A failed check throws an Error, not a
            // RepositoryClientException.
            if (foundCluster.isSsl()) {
                try {
                    StartupCheck.verifyJVM_1_5_OR_HIGHER();
                } catch (Exception e) {
                    throw new IncompatibleJavaVersionError("Java 1.5 or higher is required to use the RoboServerCluster class with SSL clusters");
                }
            }
            // Only pings made after this line use the new flag; engines already held in RSInfo are
            // not recreated.
            _ssl = foundCluster.isSsl();

            // A snapshot taken under the lock, so the comparison below works on a stable list
            // while internalAddServer and internalRemoveRoboServer lock for themselves.
            RoboServerList knownServers = new RoboServerList();
            //duplicate known servers
            synchronized (_mutex) {
                Iterator iterator = _knownServers.iterator();
                while(iterator.hasNext()) {
                    RoboServer knownServer = (RoboServer) iterator.next();
                    knownServers.addRoboServer(knownServer);
                }
            }

            // First load: add every server. Duplicates in the repository array are skipped by
            // internalAddServer.
            if (knownServers.size() == 0) {
                RoboServer[] servers = foundCluster.getServers();
                for (RoboServer roboServer : servers) {
                    internalAddServer(roboServer);
                }
                return;
            } else {
                // add the servers
                RoboServer[] servers = foundCluster.getServers();
                for (RoboServer server : servers) {
                    // internalAddServer checks again under the lock; this check only avoids
                    // redundant calls.
                    if (!knownServers.containsRoboServer(server)) {
                        internalAddServer(server);
                    }
                }
                // roboservers that are no longer in the cluster or changed name
                RoboServerList newKnownServers = new RoboServerList(servers);
                Iterator iterator = knownServers.iterator();
                while(iterator.hasNext()) {
                    RoboServer knownServer = (RoboServer) iterator.next();
                    // Removal only stops new requests going to the server; robots already running
                    // there continue.
                    if (!newKnownServers.containsRoboServer(knownServer)) {
                        internalRemoveRoboServer(knownServer);
                    }
                }
            }
        } finally {
            synchronized (_mutex) {
                _refreshing = false;
            }
        }
    }


    /**
     * Ignores servers no longer known, so a late fatal error cannot bring back a removed server. A
     * later successful ping returns it to online.
     */
    private void onFatalError(RSInfo executingOn) {
        synchronized (_mutex) {
            if (_knownServers.containsRoboServer(executingOn.roboServer)) {
                _onlineServers.remove(executingOn.roboServer);
                if (!_offlineServers.containsRoboServer(executingOn.roboServer)) {
                    _offlineServers.addRoboServer(executingOn.roboServer);
                }
            }
        }
    }

    /**
     * Holds the executor weakly, so an executor dropped without shutdown() can still be collected.
     * The loop ends once the reference clears.
     */
    private static class PingThread extends Thread {
        private WeakReference<RequestExecutor> _roboServerCluster;
        private long _pingIntervalMs;

        public PingThread(RequestExecutor roboServerCluster, long pingIntervalMs) {
            _pingIntervalMs = pingIntervalMs;
            _roboServerCluster = new WeakReference<RequestExecutor>(roboServerCluster);
        }

        public RequestExecutor getRoboServerCluster() {
           return _roboServerCluster.get();
        }

        public void run() {
            while (getRoboServerCluster() != null) {
                try {
                    Thread.sleep(_pingIntervalMs);
                    // The strong reference lasts one round and is then cleared, so the executor
                    // stays collectable during the sleep.
                    RequestExecutor cluser = getRoboServerCluster();
                    if (cluser != null) {
                        cluser.pingServers();
                        // Checked after pinging, so one more round can run after shutdown() sets
                        // the flag.
                        if (cluser._shutdown) {
                            return;
                        }
                        cluser = null;
                    }
                } catch (InterruptedException e) {
                    // Without shutdown, an interrupt only cuts the sleep short and the loop
                    // continues.
                    RequestExecutor cluser = getRoboServerCluster();
                    if (cluser != null) {
                        if (cluser._shutdown) {
                            return;
                        }
                    }
                }
            }
        }
    }


    /**
     * The same weak-reference loop as PingThread, on the repository refresh interval.
     */
    private static class RefreshThread extends Thread {
        private WeakReference<RequestExecutor> _roboServerCluster;
        private long _refreshInterval;

        public RefreshThread(RequestExecutor executor, long refreshInterval) {
            _refreshInterval = refreshInterval;
            _roboServerCluster = new WeakReference<RequestExecutor>(executor);
        }

        public RequestExecutor getRoboServerCluster() {
           return _roboServerCluster.get();
        }

        public void run() {
            while (getRoboServerCluster() != null) {
                try {
                    Thread.sleep(_refreshInterval);
                    RequestExecutor executor = getRoboServerCluster();
                    if (executor != null) {
                        executor.refreshClustersFromRepositoryLogError();
                        if (executor._shutdown) {
                            return;
                        }
                        executor = null;
                    }
                } catch (InterruptedException e) {
                    RequestExecutor cluser = getRoboServerCluster();
                    if (cluser != null) {
                        if (cluser._shutdown) {
                            return;
                        }
                    }
                }
            }
        }
    }




    /**
     * Non-static so it can call onFatalError on the owning executor.
     */
    private class ConnectionLostAwareRQLHandler implements RQLHandler {
        private RQLHandler _handler;

        private RSInfo _executingOn;

        public ConnectionLostAwareRQLHandler(RQLHandler handler, RSInfo foundServer) {
            _handler = handler;
            _executingOn = foundServer;
        }

        public void handleError(RQLException e) throws RQLException {
            _handler.handleError(e);
        }

        public void handleFatal(RQLException e) throws RQLException {
            // Moves the server offline before the inner handler sees the error; the ping thread
            // can bring it back.
            onFatalError(_executingOn);
            _handler.handleFatal(e);
        }

        public void handleResponse(RQLResponse response) throws RQLException {
            _handler.handleResponse(response);
        }
    }


    private class RequestLifecycleNotifyingRqlHandler implements RQLHandler {
        RQLHandler _decoratedHandler;
        private final ExecuteRequest _request;
        private RSInfo _foundServer;

        private String _executionId;

        public RequestLifecycleNotifyingRqlHandler(RSInfo foundServer, RQLHandler handler, ExecuteRequest request) {
            _foundServer = foundServer;
            _decoratedHandler = handler;
            _request = request;
        }

        /**
         * If the inner handler rethrows, the slot is released only when stopOnAPIException is set,
         * and the original e is thrown.
         */
        public void handleError(RQLException e) throws RQLException {
            try {
                _decoratedHandler.handleError(e);
            } catch (RQLException e1) {
                robotDoneIfStopOnAPIException();
                throw e;
            }
        }

        /**
         * Always releases the slot and always ends in a throw, even when the inner handler returns
         * normally.
         */
        public void handleFatal(RQLException e) throws RQLException {
            robotDone();
            _decoratedHandler.handleFatal(e);
            throw e;
        }

        public void handleResponse(RQLResponse response) throws RQLException {
            try {
                if (response instanceof ServerExecutionEventResponse) {
                    ServerExecutionEventResponse event = (ServerExecutionEventResponse) response;
                    // The execution id is learned from START_REQUESTED; until then robotDone() has
                    // no id and does nothing.
                    if (event.getExecutionEvent() == ExecutionEvent.START_REQUESTED) {
                        _executionId = event.getExecutionId();
                        _foundServer.robotStarted(_executionId);
                    } else if (event.getExecutionEvent() == ExecutionEvent.ENDED) {
                        // ENDED releases the slot before the inner handler sees the event.
                        robotDone();
                    }
                }
                _decoratedHandler.handleResponse(response);
            } catch (RQLException e) {
                robotDoneIfStopOnAPIException();
                throw e;
            }
        }

        private void robotDoneIfStopOnAPIException() {
            if (_request.getCommonRobotEnvironment().getStopOnAPIException()) {
                robotDone();
            }
        }

        /**
         * A no-op until START_REQUESTED has been seen.
         */
        private void robotDone() {
            if (_executionId != null) {
                RequestExecutor.this.robotDone(_foundServer, _executionId);
            }
        }
    }
}
