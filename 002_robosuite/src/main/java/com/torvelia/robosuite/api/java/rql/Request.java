/*
 * Describes one robot execution and turns it into an ExecuteRequest. The description covers the
 * robot URL and library, credentials, project, execution id, OEM key, execution parameters, and
 * input objects built through RQLObjectBuilders. A static registry shared by all instances maps
 * cluster names to RequestExecutors. registerCluster adds entries, execute looks an executor up by
 * name and hands it this request, and shutdown stops and removes all of them. A cluster must be
 * registered before execute is called with its name.
 */
package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.repository.construct.Cluster;
import com.torvelia.robosuite.api.java.repository.engine.RepositoryClient;
import com.torvelia.robosuite.api.java.repository.engine.RepositoryClientException;
import com.torvelia.robosuite.api.java.rql.construct.AppKeyCustomEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.Environment;
import com.torvelia.robosuite.api.java.rql.construct.Environments;
import com.torvelia.robosuite.api.java.rql.construct.ExecuteRequest;
import com.torvelia.robosuite.api.java.rql.construct.InputObjectEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.RQLObject;
import com.torvelia.robosuite.api.java.rql.construct.RQLObjects;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequestFactory;
import com.torvelia.robosuite.api.java.rql.construct.RobotLibrary;
import com.torvelia.robosuite.api.java.rql.engine.hotstandby.ExecutorLogger;
import com.torvelia.robosuite.api.java.rql.engine.hotstandby.RequestExecutor;
import com.torvelia.robosuite.api.java.rql.engine.hotstandby.RobotResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Request {

    /**
     * Lock for _executors. Every read and write of the non-thread-safe HashMap happens inside a
     * synchronized block on it.
     */
    private static final Object _mutex = new Object();
    private static final Map<String, RequestExecutor> _executors = new HashMap<String, RequestExecutor>();

    public static void registerCluster(Cluster cluster) throws ClusterAlreadyDefinedException {
    	synchronized (_mutex) {
	    	// The check and the put happen under one lock, so of two threads registering the same
	    	// name only one succeeds. The other gets ClusterAlreadyDefinedException, and the first
	    	// executor stays in place.
	    	if (_executors.containsKey(cluster.getName())) {
	    		throw new ClusterAlreadyDefinedException(cluster.getName());
	    	}
    		_executors.put(cluster.getName(), new RequestExecutor(cluster));
    	}
    }

    public static void registerCluster(Cluster cluster, ExecutorLogger logger) throws ClusterAlreadyDefinedException {
    	synchronized (_mutex) {
	    	if (_executors.containsKey(cluster.getName())) {
	    		throw new ClusterAlreadyDefinedException(cluster.getName());
	    	}
    		_executors.put(cluster.getName(), new RequestExecutor(cluster, logger));
    	}
    }
    
    public static void registerCluster(RepositoryClient client, String clusterName) throws ClusterAlreadyDefinedException, RepositoryClientException {
    	synchronized (_mutex) {
	    	if (_executors.containsKey(clusterName)) {
	    		throw new ClusterAlreadyDefinedException(clusterName);
	    	}
    		// The RequestExecutor is built while the lock is held. If construction throws
    		// RepositoryClientException, nothing is added, and other registrations and lookups
    		// wait until construction ends.
    		_executors.put(clusterName, new RequestExecutor(client, clusterName));
    	}
    }

    public static void registerCluster(RepositoryClient client, String clusterName, ExecutorLogger logger) throws ClusterAlreadyDefinedException, RepositoryClientException {
    	synchronized (_mutex) {
	    	if (_executors.containsKey(clusterName)) {
	    		throw new ClusterAlreadyDefinedException(clusterName);
	    	}
    		_executors.put(clusterName, new RequestExecutor(client, clusterName, 120L, logger));
    	}
    }
    
    /**
     * Shutdown is attempted on every executor, and an InterruptedException from one is printed
     * before the loop continues. Clearing the map afterwards lets the same names be registered
     * again.
     */
    public static void shutdown() {
        synchronized (_mutex) {
	    	for (RequestExecutor executor : _executors.values()) {
	    		try {
					executor.shutdown();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    	}
	    	_executors.clear();
        }
    }
    
    // Connection Parameters
    private String _robotURL;
    private RobotLibrary _robotLibrary;

    // Input Object Data
    private List<RQLObjectBuilder> _objectBuilders = new ArrayList<RQLObjectBuilder>();

    private String _username;

    private String _password;

    // Project
    private String _project;

    private String _executionId;

    private RobotExecutionParameterBuilder _executionParameterBuilder = new RobotExecutionParameterBuilder();

	private String _oemKey;

    public Request(String robotURL) {
        _robotURL = robotURL;
    }

    public Request() {
    }

    /**
     * The builder list is copied, but the builders inside it are shared, so attributes set on one
     * show up in both requests. The execution parameters get their own copy and stay independent.
     */
    public Request(Request request) {
        _robotURL = request.getRobotURL();
        _robotLibrary = request.getRobotLibrary();
        _objectBuilders = new ArrayList(request._objectBuilders);
        _username = request.getUsername();
        _password = request.getPassword();
        _project = request.getProject();
        _executionId = request.getExecutionId();
        _executionParameterBuilder = new RobotExecutionParameterBuilder(
                request._executionParameterBuilder);
        _oemKey = request.getOemKey();
    }

    public RQLResult execute(String clusterName) throws RQLException {
    	RequestExecutor executor;
    	// Only the lookup holds the lock. The execution itself runs outside it, so a long
    	// execution does not block registrations or other lookups.
    	synchronized (_mutex) {
    		executor = _executors.get(clusterName);
    	}
    	// An unregistered cluster name fails with ClusterNotFoundException before anything is
    	// sent.
    	if (executor == null) {
    		throw new ClusterNotFoundException(clusterName);
    	}
    	return executor.execute(this);
    }
    
    /**
     * Same lookup as above, but the responses are passed to responseHandler instead of being
     * returned as an RQLResult.
     */
    public void execute(String clusterName, RobotResponseHandler responseHandler) throws RQLException {
    	RequestExecutor executor;
    	synchronized (_mutex) {
    		executor = _executors.get(clusterName);
    	}
    	if (executor == null) {
    		throw new ClusterNotFoundException(clusterName);
    	}
    	executor.execute(this, responseHandler);
    }
    
    public RobotLibrary getRobotLibrary() {
        return _robotLibrary;
    }

    public Request setRobotLibrary(RobotLibrary robotLibrary) {
        _robotLibrary = robotLibrary;
        return this;
    }

    public String getRobotURL() {
        return _robotURL;
    }

    public void setRobotURL(String url) {
        _robotURL = url;
    }

    public Request setExecutionId(String id) {
        _executionId = id;
        return this;
    }

    /**
     * The returned builder stays attached to this request, so its attributes can be filled in
     * afterwards. Using the same name twice adds two separate input objects.
     */
    public RQLObjectBuilder createInputVariable(String name) {
        RQLObjectBuilder b = new RQLObjectBuilder(name);
        _objectBuilders.add(b);
        return b;
    }

    /**
     * The builder copies the object's attributes into its own map and is then renamed. A null name
     * throws NullPointerException from setName before anything is added.
     */
    public void createInputVariable(String name, RQLObject object) {
        RQLObjectBuilder b = new RQLObjectBuilder(object);
        b.setName(name);
        _objectBuilders.add(b);
    }

    /**
     * A URL and a library are required. The environments are assembled in a fixed order: input
     * objects, then execution parameters, then an app-key environment only when an OEM key is set.
     * Username, password, project and execution id may be null and are passed through as they are.
     */
    public ExecuteRequest toExecuteRequest() {
        if (_robotURL == null) {
            throw new IllegalStateException("You must specify a robot URL.");
        }
        if (_robotLibrary == null) {
            throw new IllegalStateException("You must specify a RoboLibrary");
        }
        final InputObjectEnvironment input = new InputObjectEnvironment(
                getInputObjects());

        final List<Environment> envList = new ArrayList<Environment>();
        envList.add(input);
        envList.add(_executionParameterBuilder.toCommonEnvironment());

        if (_oemKey != null) {
        	envList.add(new AppKeyCustomEnvironment(_oemKey));
        }
        
		final Environments environments = new Environments(envList);
		return new ExecuteRequest(_username, _password, _robotURL, _robotLibrary, environments, _project, _executionId);
    }

    /**
     * With no builders, the shared EMPTY_RQL_OBJECTS constant is returned instead of a new empty
     * collection.
     */
    private RQLObjects getInputObjects() {
        if (_objectBuilders.isEmpty()) {
            return RQLRequestFactory.EMPTY_RQL_OBJECTS;
        }
        final List<RQLObject> inputObjects = new ArrayList<RQLObject>(_objectBuilders
                .size());
        for (final RQLObjectBuilder builder : _objectBuilders) {
            inputObjects.add(builder.toRQLObject());
        }
        return new RQLObjects(inputObjects);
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

    public String getProject() {
        return _project;
    }

    public Request setProject(String project) {
        _project = project;
        return this;
    }

    public String getExecutionId() {
        return _executionId;
    }

    /**
     * No range check here; the value goes unchanged into the environment. Until it is set, it
     * holds the builder's default of -1.
     */
    public void setMaxExecutionTime(int seconds) {
        _executionParameterBuilder.setMaxExecutionTime(seconds);
    }

    public int getMaxExecutionTime() {
        return _executionParameterBuilder.getMaxExecutionTime();
    }

    public void setStopRobotOnApiException(boolean b) {
        _executionParameterBuilder.setStopRobotOnApiException(b);
    }

    /**
     * Delegates to setStopRobotIfConnectionLost, whose default is true.
     */
    public void setStopOnConnectionLost(boolean b) {
        _executionParameterBuilder.setStopRobotIfConnectionLost(b);
    }

    public boolean getStopRobotIfConnectionLost() {
        return _executionParameterBuilder.getStopRobotIfConnectionLost();
    }

    public boolean getStopRobotOnApiException() {
        return _executionParameterBuilder.getStopRobotOnApiException();
    }

	/**
	 * Leaving the key null means toExecuteRequest adds no AppKeyCustomEnvironment.
	 */
	public void setOEMKey(final String key) {
		_oemKey = key;
	}
	
	public String getOemKey() {
		return _oemKey;
	}

}
