/*
 * Describes one robot execution and runs it through a process-wide registry of RequestExecutor
 * instances keyed by cluster name. The static registerCluster variants add one executor per name
 * and refuse a name already present, and shutdown stops them all and empties the registry; a
 * cluster must be registered before execute can run against it. Instance state (credentials,
 * execution id, databases, resources, execution parameters, OEM key) is set through setters.
 * toExecuteRequest combines it with the URL, library, project and input objects from the base
 * class. The static map is read and written only while holding the shared mutex.
 */
package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.repository.construct.Cluster;
import com.torvelia.robosuite.api.java.repository.engine.RepositoryClient;
import com.torvelia.robosuite.api.java.repository.engine.RepositoryClientException;
import com.torvelia.robosuite.api.java.rql.construct.AppKeyCustomEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.Database;
import com.torvelia.robosuite.api.java.rql.construct.DatabaseEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.Environment;
import com.torvelia.robosuite.api.java.rql.construct.Environments;
import com.torvelia.robosuite.api.java.rql.construct.ExecuteRequest;
import com.torvelia.robosuite.api.java.rql.construct.InputObjectEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.Resource;
import com.torvelia.robosuite.api.java.rql.construct.ResourceEnvironment;
import com.torvelia.robosuite.api.java.rql.engine.NoClusterFoundException;
import com.torvelia.robosuite.api.java.rql.engine.hotstandby.ExecutorLogger;
import com.torvelia.robosuite.api.java.rql.engine.hotstandby.RequestExecutor;
import com.torvelia.robosuite.api.java.rql.engine.hotstandby.RobotResponseHandler;
import com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing.DefaultRQLEngineFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class Request extends AbstractRequest  {


	/**
	 * Lock for _executors, which is a plain HashMap; every read and write of the map happens
	 * inside a block synchronized on this object.
	 */
	private static final Object _mutex = new Object();
	private static final Map<String, RequestExecutor> _executors = new HashMap<>();

	/**
	 * The check and the insert run under one lock, so two threads registering the same name cannot
	 * both succeed; the second gets ClusterAlreadyDefinedException. The key is the name the
	 * Cluster reports.
	 */
	public static void registerCluster(Cluster cluster) throws ClusterAlreadyDefinedException {
		synchronized (_mutex){
			if(_executors.containsKey(cluster.getName())){
				throw new ClusterAlreadyDefinedException(cluster.getName());
			}
			_executors.put(cluster.getName(), new RequestExecutor(cluster));
		}

	}

	public static void registerCluster(Cluster cluster, ExecutorLogger logger) throws ClusterAlreadyDefinedException {
		synchronized (_mutex){
			if(_executors.containsKey(cluster.getName())){
				throw new ClusterAlreadyDefinedException(cluster.getName());
			}
			_executors.put(cluster.getName(), new RequestExecutor(cluster, logger));
		}

	}

	public static void registerCluster(RepositoryClient client, String clusterName) throws ClusterAlreadyDefinedException, RepositoryClientException {
		synchronized (_mutex){
			if(_executors.containsKey(clusterName)){
				throw new ClusterAlreadyDefinedException(clusterName);
			}
			_executors.put(clusterName, new RequestExecutor(client, clusterName));
		}

	}


	/**
	 * Like the previous overload, but also hands the executor the logger and a fixed value of 120.
	 */
	public static void registerCluster(RepositoryClient client, String clusterName, ExecutorLogger logger) throws ClusterAlreadyDefinedException, RepositoryClientException {
		synchronized (_mutex){
			if(_executors.containsKey(clusterName)){
				throw new ClusterAlreadyDefinedException(clusterName);
			}
			_executors.put(clusterName, new RequestExecutor(client, clusterName, 120, logger));
		}

	}

	/**
	 * Differs from the overload above only in the executor it builds, which also receives an
	 * explicit DefaultRQLEngineFactory and a final false argument.
	 */
	public static void registerClusterNoBlock(RepositoryClient client, String clusterName, ExecutorLogger logger) throws ClusterAlreadyDefinedException, RepositoryClientException {
		synchronized (_mutex){
			if(_executors.containsKey(clusterName)){
				throw new ClusterAlreadyDefinedException(clusterName);
			}
			_executors.put(clusterName, new RequestExecutor(client, clusterName, 120, new DefaultRQLEngineFactory(), logger, false));
		}

	}


	/**
	 * Each executor is shut down in turn; an InterruptedException from one is printed and the loop
	 * goes on with the rest. The map is cleared afterwards, so the same names can be registered
	 * again.
	 */
	public static void shutdown(){
		synchronized (_mutex){
			for (final RequestExecutor requestExecutor : _executors.values()) {
				try {
					requestExecutor.shutdown();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			_executors.clear();
		}
	}

	/**
	 * Picks whichever key the HashMap iterates first, which need not be the first cluster
	 * registered. The lock is held only for the lookup, and an empty registry yields
	 * NoClusterFoundException.
	 */
	private static String getFirstClusterName() throws NoClusterFoundException {
		final Optional<String> first;
		synchronized (_mutex){
			first = _executors.keySet().stream().findFirst();
		}
		if(!first.isPresent()){
			throw new NoClusterFoundException();
		}
		return first.get();
	}

    /**
     * Keyed by database name, so adding a second database with the same name replaces the first.
     */
    private Map<String, Database> _databases = new HashMap<>();
    private List<Resource> _resources = new ArrayList<Resource>();
    private String _username;
    private String _password;
    private String _executionId;
    private RobotExecutionParameterBuilder _executionParameterBuilder = new RobotExecutionParameterBuilder();
    private String _oemKey;

    public Request(String robotURL) {
        _robotURL = robotURL;
    }

    public Request() {
    
    }

    /**
     * Each copied collection gets a new container holding the same elements, and the parameter
     * builder is copied through its copy constructor. Adding databases, resources or object
     * builders to one request afterwards does not affect the other.
     */
    public Request(Request request) {
        _robotURL = request.getRobotURL();
        _robotLibrary = request.getRobotLibrary();
        _objectBuilders = new ArrayList<ObjectBuilder>(request._objectBuilders);
        _databases = new HashMap(request._databases);
        _resources = new ArrayList(request._resources);
        _username = request.getUsername();
        _password = request.getPassword();
        _project = request.getProject();
        _executionId = request.getExecutionId();
        _executionParameterBuilder = new RobotExecutionParameterBuilder(request._executionParameterBuilder);
        _oemKey = request.getOemKey();
    }

	/**
	 * Runs on the cluster chosen by getFirstClusterName, so at least one cluster must be
	 * registered.
	 */
	@Override
	public RQLResult execute() throws RQLException {
		return execute(getFirstClusterName());
	}


	@Override
	public void execute(RobotResponseHandler handler) throws RQLException {
		execute(getFirstClusterName(), handler);
	}

    /**
     * The executor is fetched under the lock but run outside it, so a long execution does not hold
     * up registration or other lookups; an unknown name gives ClusterNotFoundException.
     */
    public RQLResult execute(String clusterName) throws RQLException {
		final RequestExecutor executor;
		synchronized (_mutex){
			executor = _executors.get(clusterName);
		}
		if(executor == null){
			throw new ClusterNotFoundException(clusterName);
		}
        return executor.execute(this);
    }

    

    /**
     * Same lookup as above, but the handler is passed to the executor instead of an RQLResult
     * being returned.
     */
    public void execute(String clusterName, RobotResponseHandler handler) throws RQLException {
		final RequestExecutor executor;
		synchronized (_mutex){
			executor = _executors.get(clusterName);
		}
		if(executor == null){
			throw new ClusterNotFoundException(clusterName);
		}
		executor.execute(this, handler);
	}

    public Request setExecutionId(String executionId) {
        _executionId = executionId;
        return this;
    }

    /**
     * A null database is ignored.
     */
    public void addDatabase(Database database) {
        if (database != null) {
            _databases.put(database.name, database);
        }
    }

    public Collection<Database> getDatabases() {
        return _databases.values();
    }

    public void addResource(Resource resource) {
        if (resource != null) {
            _resources.add(resource);
        }
    }

    /**
     * Returns the request's own list rather than a copy, so resources added through it are
     * included by toExecuteRequest.
     */
    public Collection<Resource> getResources() {
        return _resources;
    }

    /**
     * Both the robot URL and the robot library must be set, or IllegalStateException is thrown.
     * Environments go in a fixed order: input objects, the common execution-parameter environment,
     * then optionally the OEM key, databases and resources. For example, with an OEM key and one
     * resource but no databases, the list holds four: input, common, app key, resource. An empty
     * database or resource collection adds no environment.
     */
    public ExecuteRequest toExecuteRequest() {
        if (_robotURL == null) {
            throw new IllegalStateException("You must specify a robot URL.");
        }
        if (_robotLibrary == null) {
            throw new IllegalStateException("You must specify a RoboLibrary");
        }
        InputObjectEnvironment input = new InputObjectEnvironment(getInputObjects());
        List<Environment> envList = new ArrayList<Environment>();
        envList.add(input);
        envList.add(_executionParameterBuilder.toCommonEnvironment());
        if (_oemKey != null) {
            envList.add(new AppKeyCustomEnvironment(_oemKey));
        }
        if (_databases.size() > 0) {
            DatabaseEnvironment databaseEnvironment = new DatabaseEnvironment();
            for(Database database:_databases.values()) {
                databaseEnvironment.add(database);
            }
            envList.add(databaseEnvironment);
        }
        if (_resources.size() > 0) {
            ResourceEnvironment resourceEnvironment = new ResourceEnvironment(_resources);
            envList.add(resourceEnvironment);
        }
        Environments environments = new Environments(envList);
        return new ExecuteRequest(_username, _password, _robotURL, _robotLibrary, environments, _project, _executionId);
    }

    public String getUsername() {
        return _username;
    }
    
    public Request setUsername(String username) {
        _username = username;
        return this;
    }
    
    public String getPassword() {
        return _password;
    }
    
    public Request setPassword(String password) {
        _password = password;
        return this;
    }
    public String getExecutionId() {
        return _executionId;
    }
    
    /**
     * Stored in the execution parameter builder, which toExecuteRequest turns into the common
     * environment.
     */
    public void setMaxExecutionTime(int seconds) {
        _executionParameterBuilder.setMaxExecutionTime(seconds);
    }
    
    public int getMaxExecutionTime() {
        return _executionParameterBuilder.getMaxExecutionTime();
    }

    @Override
    public void setStopRobotOnApiException(boolean stopOnError) {
        _executionParameterBuilder.setStopRobotOnApiException(stopOnError);
    }

    public void setStopOnConnectionLost(boolean stopOnConnectionLost) { _executionParameterBuilder.setStopRobotIfConnectionLost(stopOnConnectionLost); }

    public boolean getStopRobotIfConnectionLost() {
        return _executionParameterBuilder.getStopRobotIfConnectionLost();
    }

    public boolean getStopRobotOnApiException() {
        return _executionParameterBuilder.getStopRobotOnApiException();
    }

    public void setOEMKey(String key) {
        _oemKey = key;
    }
    
    /**
     * The setting for the OEM License key of this request.
     * @return Value of the OEM License key
     */
    public String getOemKey() {
        return _oemKey;
    }
}
