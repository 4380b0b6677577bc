/*
 * Sends robot execution requests to the servers of one cluster and picks, for each request, a
 * server with the most free slots. The server set comes either from a Cluster given at
 * construction, where addRoboServer and removeRoboServer can change it later, or from a repository
 * client that a background thread re-reads at a fixed interval. Three collections guarded by
 * _mutex hold the state: known servers, offline servers, and a map from online servers to their
 * RSInfo. A server starts offline, moves online after a successful ping, and goes back offline on
 * a failed ping or a fatal execution error. A daemon thread pings every known server each
 * interval, and per-request handlers record started and finished executions on the chosen RSInfo.
 * shutdown stops the background threads, and finalize reports through the logger when it was not
 * called.
 */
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
import com.torvelia.robosuite.api.java.rql.engine.RQLEngine;
import com.torvelia.robosuite.api.java.rql.engine.RQLHandler;
import com.torvelia.robosuite.api.java.rql.engine.dist.NoRQLEngineAvailableException;
import com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing.DefaultRQLEngineFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RequestExecutor {

	private static final ExecutorLogger DEFAULT_LOGGER = new DefaultExecutorLogger();

	private static final RQLEngineFactory _DEFAULT_ENGINE_FACTORY = new DefaultRQLEngineFactory();

	private static final PingRequest PING_REQUEST = new PingRequest();

	/**
	 * Time between ping rounds; shutdown also uses it as the longest wait when joining each
	 * background thread.
	 */
	private static final long PING_INTERVAL_MS = 60 * 1000;

	/**
	 * Guards the three server collections, _executionCount and _refreshing; onPingSuccess also
	 * writes _clusterLicense while holding it.
	 */
	private final Object _mutex = new Object();

	/**
	 * Servers whose last ping succeeded, with their latest state; only entries here can receive
	 * requests.
	 */
	private final Map<RoboServer,RSInfo> _onlineServers = new HashMap<RoboServer, RSInfo>();

	/**
	 * Every server in the cluster, reachable or not; serverOffline and onFatalError record a
	 * server as offline only if it is listed here.
	 */
	private final RoboServerList _knownServers = new RoboServerList();

	/**
	 * Known servers that are not online; a server leaves this list only through a successful ping
	 * or removal.
	 */
	private final RoboServerList _offlineServers = new RoboServerList();

	/**
	 * Counts only the execution ids generated by ensureExecuteId, so requests that already carry
	 * an id are not counted.
	 */
	private long _executionCount = 0;

	/**
	 * Set while a repository refresh runs, so an overlapping call returns at once instead of
	 * running a second refresh.
	 */
	private boolean _refreshing = false;

	private boolean _ssl = false;

	/**
	 * License type from the first successful ping response; it is handed to every RSInfo when the
	 * RSInfo is created or updated.
	 */
	private String _clusterLicense;

	private final ExecutorLogger _executor;

	private final RQLEngineFactory _engineFactory;

	/**
	 * Suffix for generated execution ids, so that ids from executors created at different times do
	 * not repeat the same counter value.
	 */
	private final String _executionSuffix = Long.toHexString(System.currentTimeMillis());

	/**
	 * Volatile because both background threads read it without holding _mutex.
	 */
	private volatile boolean _shutdown = false;

	private PingThread _pingThread;

	private RefreshThread _refreshThread;

	/**
	 * Non-null only with the repository constructors; while it is set, addRoboServer and
	 * removeRoboServer throw.
	 */
	private RepositoryClient _client;

	private final String _clusterName;

	public RequestExecutor(Cluster c) {
		this(c, DEFAULT_LOGGER, _DEFAULT_ENGINE_FACTORY);
	}

	public RequestExecutor(Cluster c, ExecutorLogger executorLogger) {
		this(c, executorLogger, _DEFAULT_ENGINE_FACTORY);
	}

	/**
	 * Each server is added as offline and pinged synchronously, so servers that answer are usable
	 * once the constructor returns; this mode starts no refresh thread.
	 */
	public RequestExecutor(Cluster c, ExecutorLogger executorLogger, RQLEngineFactory rqlEngineFactory) {
		_ssl = c.isSsl();
		_clusterName = c.getName();
		this._executor = executorLogger;
		_engineFactory = rqlEngineFactory;
		final RoboServer[] servers = c.getServers();
		for (final RoboServer s : servers) {
			internalAddServer(s);
		}

		startPingThread();
	}

	public RequestExecutor(RepositoryClient rc, String clusterName) throws RepositoryClientException {
		this(rc, clusterName, 120, _DEFAULT_ENGINE_FACTORY, DEFAULT_LOGGER);
	}
	
	public RequestExecutor(RepositoryClient rc, String clusterName, long repositoryRefreshInterval) throws RepositoryClientException {
		this(rc, clusterName, repositoryRefreshInterval, _DEFAULT_ENGINE_FACTORY, DEFAULT_LOGGER);
	}
	
	public RequestExecutor(RepositoryClient rc, String clusterName, long repositoryRefreshInterval, ExecutorLogger l) throws RepositoryClientException {
		this(rc, clusterName, repositoryRefreshInterval, _DEFAULT_ENGINE_FACTORY, l);
	}

	public RequestExecutor(RepositoryClient rc, String clusterName, long repositoryRefreshInterval, RQLEngineFactory engineFactory, ExecutorLogger eventLogger) throws RepositoryClientException {
		this(rc, clusterName, repositoryRefreshInterval, engineFactory, eventLogger, true);
	}
	
	public RequestExecutor(RepositoryClient rc, String clusterName, long repositoryRefreshInterval, RQLEngineFactory engineFactory, ExecutorLogger eventLogger, boolean doRefreshInitially) throws RepositoryClientException {
		// The interval is in seconds and is turned into milliseconds below, e.g. the default 120
		// becomes 120000.
		if (repositoryRefreshInterval < 1) {
			throw new IllegalArgumentException("The repositoryRefreshInterval must be a whole positive number");
		}

		this._client = rc;
		this._clusterName = clusterName;
		this._engineFactory = engineFactory;
		this._executor = eventLogger;
		// A failure of this first refresh propagates out of the constructor; when it is skipped,
		// the refresh thread runs one at once, because it refreshes before it sleeps.
		if (doRefreshInitially) {
			refreshClustersFromRepository();
		}

		// start the refesh thread
		_refreshThread = new RefreshThread(this, repositoryRefreshInterval * 1000);
		_refreshThread.setDaemon(true);
		_refreshThread.start();

		startPingThread();

	}

	/**
	 * Fails fast when no slot is free, then works on a new Request so the generated id is set on
	 * the copy; blocks until the engine returns the full response list.
	 */
	public RQLResult execute(Request req) throws RQLException {
		// Capacity is checked here and a server is chosen later under a separate lock, so slots
		// taken in between make request throw NoRQLEngineAvailableException.
		ensureCapacity();
		req = new Request(req);

		this.ensureExecuteId(req);

		final ExecuteRequest er = req.toExecuteRequest();
		final List<RQLResponse> response = this.request(er, null);
		return new RQLResult(er, response);
	}

	/**
	 * Same path as the other execute, but responses stream to the caller's handler and nothing is
	 * collected for return.
	 */
	public void execute(Request req, RobotResponseHandler responseHandler) throws RQLException {
		ensureCapacity();
		req = new Request(req);

		this.ensureExecuteId(req);

		final ExecuteRequest er = req.toExecuteRequest();
		this.request(er, responseHandler);
	}

	/**
	 * @return false if the server has already been added, true otherwise
	 * @throws IllegalStateException if this cluster is synchronized from the repository
	 */
	public boolean addRoboServer(RoboServer newServer) {
		// The added server is pinged on the calling thread before this returns.
		if (this._client != null) {
			throw new IllegalStateException("You can't add servers if the cluster is synchronized from the Repository");
		}

		return internalAddServer(newServer);
	}

	/**
	 * @return true if the server existed, false otherwise
	 * @throws IllegalStateException if this cluster is synchronized from the repository
	 */
	public boolean removeRoboServer(RoboServer newServer) {
		if (this._client != null) {
			throw new IllegalStateException("You can't add servers if the cluster is synchronized from the Repository");
		}

		return internalRemoveRoboServer(newServer);
	}

	private void startPingThread() {
		_pingThread = new PingThread(this, PING_INTERVAL_MS);
		_pingThread.setDaemon(true);
		_pingThread.start();
	}

	/**
	 * After removal, a ping already running for this server cannot bring it back, since
	 * onPingSuccess only moves servers still in _offlineServers to the online map.
	 */
	private boolean internalRemoveRoboServer(RoboServer s) {
		boolean removed;
		synchronized (_mutex) {
			removed = _knownServers.removeRoboServer(s);
			if (removed) {
				_offlineServers.removeRoboServer(s);
				_onlineServers.remove(s);
			}
		}

		return removed;
	}

	public void shutdown() throws InterruptedException {
		// Set before interrupting so the threads' interrupt handlers see it and leave their loops.
		this._shutdown = true;
		this._pingThread.interrupt();
		_pingThread.join(PING_INTERVAL_MS);
		if (this._refreshThread != null) {
			this._refreshThread.interrupt();
			_refreshThread.join(PING_INTERVAL_MS);
		}
	}

	private void ensureCapacity() throws CapacityExceededException {
		if (this.getTotalAvailableSlots() == 0) {
			throw new CapacityExceededException("There are no available slots on the cluster named " + this._clusterName);
		}
	}

	/**
	 * Handler chain, from outermost: lifecycle tracking, then marking the server offline on fatal
	 * errors, then the caller's adaptor or a DefaultRQLHandler.
	 */
	private List<RQLResponse> request(ExecuteRequest req, RobotResponseHandler handler) throws RQLException {
		final RSInfo foundServer;
		synchronized (_mutex) {
			// Selection and the record of the new execution id happen under one lock, so
			// concurrent requests do not interleave between the two steps.
			foundServer = findMostAvailableSlots();
			foundServer.addRecentlyStartRobot(req.getExecutionId());
		}
		RQLHandler roboResponseHandler;

		if (handler != null) {
			// The adaptor receives the request's stop-on-API-exception setting and is told which
			// server the request went to.
			final RobotResponseHandlerAdaptor adaptor = new RobotResponseHandlerAdaptor(handler, req.getCommonRobotEnvironment().getStopOnAPIException());
			adaptor.requestSent(foundServer, req);
			roboResponseHandler = adaptor;
		} else {
			roboResponseHandler = new DefaultRQLHandler();
		}

		roboResponseHandler = new ConnectionLostAwareRQLHandler(roboResponseHandler, foundServer);

		RQLEngine engine = foundServer.rqlEngine;
		RequestLifecycleNotifyingRqlHandler rh = new RequestLifecycleNotifyingRqlHandler(foundServer, roboResponseHandler, req);

		// Uses the engine stored in the server's RSInfo, created by the ping that first brought
		// the server online.
		return engine.request(req, rh);
	}

	private void ensureExecuteId(Request req) {
		if (req.getExecutionId() == null) {
			synchronized (_mutex) {
				// Post-increment, so the first generated id is "0" followed by the suffix, the
				// next "1" followed by it.
				req.setExecutionId((_executionCount++) + _executionSuffix);
			}
		}
	}

	private boolean internalAddServer(RoboServer srv) {
		boolean added = false;
		synchronized (_mutex) {
			if (!_knownServers.containsRoboServer(srv)) {
				// TODO: check if it was online
				_knownServers.addRoboServer(srv);
				_offlineServers.addRoboServer(srv);
				added = true;
			}
		}

		// The ping runs outside the lock because it does network I/O; onPingSuccess and
		// serverOffline take the lock themselves.
		if (added) {
			pingServer(srv);
		}
		return added;
	}

	private void pingServers() {
		RoboServerList servers;

		synchronized (_mutex) {
			// Snapshot under the lock so a slow server doesn't block requests; a server removed
			// meanwhile is still pinged but cannot come back online.
			servers = new RoboServerList(_knownServers.toArray());
		}

		Iterator iterator = servers.iterator();
		while (iterator.hasNext()) {
			pingServer((RoboServer) iterator.next());
		}
	}

	/**
	 * Called by the lifecycle handler when an execution ends, fails fatally, or stops on an API
	 * exception.
	 */
	protected void robotDone(RSInfo info, String executionId) {
		synchronized (_mutex) {
			info.removeRunningRobot(executionId);
		}
	}

	private void pingServer(RoboServer s) {
		try {
			// A new engine is made for every ping; when the server already has an RSInfo, that
			// RSInfo keeps its earlier engine.
			RQLEngine engine = _engineFactory.createEngine(s, _ssl);
			List<RQLResponse> response = engine.request(PING_REQUEST, new DefaultRQLHandler());
			// Only exactly one PingResponse counts as success; zero responses, several responses
			// or another response type mark the server offline.
			if (response.size() == 1) {
				Object r = response.get(0);
				if (r instanceof PingResponse) {
					onPingSuccess((PingResponse) r, engine, s);
				} else {
					serverOffline(s, "RoboServer invalid response to ping, " + r);
				}
			} else {
				serverOffline(s, "RoboServer returned " + response.size() + " responses in return to Ping, expected exactly 1 response.");
			}
		}
		catch (RQLException e) {
			serverOffline(s, e.getMessage());
		}
	}

	/**
	 * Removes the server from the online map in every case and notifies the logger on every
	 * failure, even for a server that was already offline.
	 */
	private void serverOffline(RoboServer s, String errorMessage) {
		synchronized (_mutex) {
			if (_knownServers.containsRoboServer(s)) {
				//if it was previously marked as offline, do not add it again
				if (!_offlineServers.containsRoboServer(s)) {
					_offlineServers.addRoboServer(s);
				}
			}

			_onlineServers.remove(s);
			_executor.onServerOffline(s, errorMessage);
		}

	}

	/**
	 * An offline server moves to the online map; an online one is updated in place; a removed
	 * server is in neither list, so its new RSInfo is dropped.
	 */
	private void onPingSuccess(PingResponse r, RQLEngine engine, RoboServer s) {
		synchronized (_mutex) {

			// Only the first successful response sets the cluster license; later responses never
			// change it.
			if (this._clusterLicense == null) {
				this._clusterLicense = r.getLicenseType();
			}

			boolean wasOffline = this._offlineServers.containsRoboServer(s);

			RSInfo i = _onlineServers.get(s);
			if (i == null) {
				i = new RSInfo(engine, r, s, this._clusterLicense);
			} else {
				i.update(r, this._clusterLicense);
			}

			if (wasOffline) {
				this._offlineServers.removeRoboServer(s);
				this._onlineServers.put(s, i);
			}

			// Reported on every ping while the state lasts; the server stays in the online map,
			// but getAvailableServers skips it because it is not ACTIVE.
			if (i.getState() == OnlineServerState.INVALID_LICENSE) {
				_executor.onInvalidLicense(s, i.getInvalidLicenseMessage());
			}
		}
	}

	public long getExecutionCount() {
		synchronized (_mutex) {
			return _executionCount;
		}
	}

	/**
	 * Ties are broken at random, e.g. free slots 3, 5 and 5 give two candidates with 5, and one is
	 * picked at random; the lock is reentrant, so callers already holding it are fine.
	 */
	RSInfo findMostAvailableSlots() throws NoRQLEngineAvailableException {
		synchronized (_mutex) {
			int maxFreeSlots = 0;

			List<RSInfo> mostAvailableSlotsRS = new ArrayList<RSInfo>();
			for (RSInfo rsInfo : getAvailableServers()) {
				int slots = rsInfo.getAvailableSlots();
				if (slots == maxFreeSlots) {
					mostAvailableSlotsRS.add(rsInfo);
				} else if (slots > maxFreeSlots) {
					mostAvailableSlotsRS.clear();
					mostAvailableSlotsRS.add(rsInfo);
					maxFreeSlots = slots;

				}
			}

			// Listed servers always have more than zero slots, so both conditions hold exactly
			// when the list is empty.
			if (maxFreeSlots == 0 || mostAvailableSlotsRS.size() == 0) {
				// if no server is available throw exception
				throw new NoRQLEngineAvailableException();
			}

			return mostAvailableSlotsRS.get(new Random().nextInt(mostAvailableSlotsRS.size()));
		}
	}

	/**
	 * Caller must hold _mutex, since this iterates the online map; a server counts only if ACTIVE,
	 * below its memory threshold and with a free slot.
	 */
	private List<RSInfo> getAvailableServers() {
		List<RSInfo> availableRankS = new ArrayList<RSInfo>();

		for (RSInfo rsInfo : _onlineServers.values()) {
			if (rsInfo.getState() == OnlineServerState.ACTIVE && !rsInfo.isMemoryUsageAboveThreshold() && rsInfo.getAvailableSlots() > 0) {
				availableRankS.add(rsInfo);
			}
		}
		return availableRankS;
	}

	/**
	 * Unlike getAvailableServers, this returns the engine of every online server, whatever its
	 * state, memory use or free slots.
	 */
	public List<RQLEngine> selectAvailableRQLEngines() {
		List<RQLEngine> list = new ArrayList<RQLEngine>();
		synchronized (_mutex) {
			for (RSInfo rsInfo : _onlineServers.values()) {
				list.add(rsInfo.rqlEngine);
			}
		}

		return list;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (!this._shutdown) {
			String m = "Error, the RoboServerCluster was not shutdown, this is likely to cause a memory leak";
			_executor.onShutDownNotCalled(m);
			System.err.println(m);
		}
	}

	/**
	 * Sums free slots over the same filtered servers, e.g. two active servers with 3 and 2 free
	 * give 5, while a server over its memory threshold adds nothing.
	 */
	public int getTotalAvailableSlots() {
		synchronized (_mutex) {
			int totalSlots = 0;
			for (RSInfo rsInfo : getAvailableServers()) {
				totalSlots += rsInfo.getAvailableSlots();
			}
			return totalSlots;
		}
	}

	public String getClusterLicense() {
		// Read without _mutex.
		return this._clusterLicense;
	}

	/**
	 * Runs one ping round on the caller's thread instead of waiting for the ping thread.
	 */
	void ping() {
		pingServers();
	}

	/**
	 * Sleeps before each round because the constructors have already pinged; the weak reference
	 * keeps this thread from holding the executor in memory.
	 */
	private static class PingThread extends Thread {
		private WeakReference<RequestExecutor> _roboServerCluster;
		private long _pingIntervalMs;

		public PingThread(RequestExecutor r, long pingIntervalMs) {
			_pingIntervalMs = pingIntervalMs;
			_roboServerCluster = new WeakReference<RequestExecutor>(r);
		}

		public RequestExecutor getRoboServerCluster() {
			return _roboServerCluster.get();
		}

		@Override
		public void run() {
			while (getRoboServerCluster() != null) {
				try {
					Thread.sleep(this._pingIntervalMs);
					RequestExecutor rsc = getRoboServerCluster();
					if (rsc != null) {
						rsc.pingServers();
						if (rsc._shutdown) {
							break;
						}
					} else {
						break;
					}
					// Drops the strong reference before the next sleep so the executor can be
					// collected meanwhile.
					rsc = null;
				}
				catch (InterruptedException ignored) {
					RequestExecutor rsc = getRoboServerCluster();
					// When the executor is alive and not shut down, the interrupt is ignored and
					// the next round comes a full interval later.
					if (rsc == null || rsc._shutdown) {
						// if the this is shutted down or the weak reference is null
						// the thread remains alive until the InterruptedException is intercepted
						// so it will stop here (otherwise it will continue to loop
						break;
					}

				}
			}
		}

	}

	/**
	 * Refreshes first and then sleeps; repository errors go to the logger via
	 * refreshClustersFromRepositoryLogError, so they do not end the thread.
	 */
	private static class RefreshThread extends Thread {

		private WeakReference<RequestExecutor> _roboServerCluster;

		private long _refreshInterval;

		public RefreshThread(RequestExecutor rsc, long refreshInterval) {
			this._refreshInterval = refreshInterval;
			_roboServerCluster = new WeakReference<RequestExecutor>(rsc);
		}

		public RequestExecutor getRoboServerCluster() {
			return _roboServerCluster.get();
		}

		@Override
		public void run() {
			while (getRoboServerCluster() != null) {
				try {
					RequestExecutor rsc = getRoboServerCluster();
					if (rsc != null) {
						rsc.refreshClustersFromRepositoryLogError();
						if (rsc._shutdown) {
							break;
						}
					}

					Thread.sleep(_refreshInterval);

				}
				catch (InterruptedException ignored) {
					RequestExecutor rsc = getRoboServerCluster();
					if (rsc == null || rsc._shutdown) {
						// if the rsc is shutted down or the weak reference is null
						// the thread remains alive until the InterruptedException is intercepted
						// so it will stop here (otherwise it will contue to tun
						break;
					}
				}
			}
		}
	}

	private void refreshClustersFromRepositoryLogError() {
		try {
			refreshClustersFromRepository();
		}
		catch (RepositoryClientException rce) {
			this._executor.onRepositoryException(rce);
		}

	}

	/**
	 * Only the flag check is under the lock; the repository call and the comparison run outside
	 * it, and the finally block clears the flag even when the named cluster is missing.
	 */
	void refreshClustersFromRepository() throws RepositoryClientException {
		synchronized (this._mutex) {
			if (this._refreshing) {
				return;
			} else {
				this._refreshing = true;
			}
		}

		try {
			Cluster[] clusters = this._client.getRoboServerClusters();
			Cluster resultCluster = null;
			for (Cluster cluster : clusters) {
				if (this._clusterName.equals(cluster.getName())) {
					resultCluster = cluster;
					break;
				}

			}

			if (resultCluster == null) {
				throw new RepositoryClientException("The cluster " + this._clusterName + " does not exists in repository");
			}

			boolean wasSSL = this._ssl;
			// Takes the repository's SSL setting for the engines created by later pings.
			this._ssl = resultCluster.isSsl();

			RoboServerList knownServers;
			knownServers = new RoboServerList();
			// Copy of the known servers taken under the lock; the additions and removals below
			// compare against this snapshot.
			synchronized (_mutex) {
				Iterator iterator = this._knownServers.iterator();
				while (iterator.hasNext()) {
					knownServers.addRoboServer((RoboServer) iterator.next());
				}
			}

			// With no servers known yet, all listed servers are added and the removal pass is
			// skipped.
			if (knownServers.size() == 0) {
				// if no server is altready known, add them all
				RoboServer[] foundServers = resultCluster.getServers();
				for (RoboServer rs : foundServers) {
					this.internalAddServer(rs);
				}

				return;
			}

			RoboServer[] foundServers = resultCluster.getServers();
			// Each new server is pinged synchronously inside internalAddServer, so the refresh
			// takes longer for every server added.
			for (RoboServer rs : foundServers) {
				if (!knownServers.containsRoboServer(rs)) {
					this.internalAddServer(rs);
				}
			}

			// Known servers that the repository no longer lists are removed; servers added just
			// above are not in the snapshot, so they are never removed here.
			RoboServerList foundServersList = new RoboServerList(foundServers);
			Iterator iterator = knownServers.iterator();
			while (iterator.hasNext()) {
				RoboServer rs = (RoboServer) iterator.next();
				if (!foundServersList.containsRoboServer(rs)) {
					this.internalRemoveRoboServer(rs);
				}
			}
		}
		finally {
			synchronized (this._mutex) {
				this._refreshing = false;
			}

		}
	}

	/**
	 * On a fatal error it marks the server offline before delegating, so no further requests go to
	 * it until a ping succeeds.
	 */
	private class ConnectionLostAwareRQLHandler implements RQLHandler {
		private RQLHandler _handler;

		private RSInfo _executingOn;

		public ConnectionLostAwareRQLHandler(RQLHandler handler, RSInfo executingOn) {
			_handler = handler;
			this._executingOn = executingOn;
		}

		@Override
		public void handleError(RQLException e) throws RQLException {
			_handler.handleError(e);
		}

		@Override
		public void handleFatal(RQLException e) throws RQLException {
			onFatalError(this._executingOn);
			_handler.handleFatal(e);
		}

		@Override
		public void handleResponse(RQLResponse response) throws RQLException {
			_handler.handleResponse(response);
		}

	}

	/**
	 * Called when the RSInfo responded with an execution fatal error
	 */
	private void onFatalError(RSInfo executingOn) {
		// Changes nothing for a server that has already been removed from the known list.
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
	 * Tracks the execution id from the START_REQUESTED event and releases it on ENDED, on fatal
	 * errors, and on handler exceptions when stop-on-API-exception is set.
	 */
	private class RequestLifecycleNotifyingRqlHandler implements RQLHandler {

		RQLHandler _decoratedHandler;

		private final ExecuteRequest _request;

		private RSInfo _foundServer;

		private String _executionId;

		public RequestLifecycleNotifyingRqlHandler(RSInfo foundServer, RQLHandler roboResponseHandler, ExecuteRequest req) {
			_foundServer = foundServer;
			_decoratedHandler = roboResponseHandler;
			_request = req;
		}

		public void handleError(RQLException e) throws RQLException {
			try {
				_decoratedHandler.handleError(e);
			}
			catch (RQLException e2) {
				// When the inner handler rethrows, the original error is thrown again, not the
				// handler's exception; if the handler returns normally, nothing is released.
				robotDoneIfStopOnAPIException();
				throw e;
			}
		}

		public void handleFatal(RQLException e) throws RQLException {
			robotDone();
			_decoratedHandler.handleFatal(e);
			// The fatal error is always rethrown, even when the inner handler returns normally.
			throw e;
		}

		public void handleResponse(RQLResponse response) throws RQLException {
			try {
				if (response instanceof ServerExecutionEventResponse) {
					ServerExecutionEventResponse event = (ServerExecutionEventResponse) response;
					if (event.getExecutionEvent() == ExecutionEvent.START_REQUESTED) {
						_executionId = event.getExecutionId();
						_foundServer.robotStarted(_executionId);
					} else if (event.getExecutionEvent() == ExecutionEvent.ENDED) {
						robotDone();
					}
				}

				_decoratedHandler.handleResponse(response);
			}
			catch (RQLException e) {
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
		 * Does nothing before START_REQUESTED arrives, because only that event supplies the id to
		 * release.
		 */
		private void robotDone() {
			if (this._executionId != null) {
				RequestExecutor.this.robotDone(_foundServer, this._executionId);
			}
		}

	}
}
