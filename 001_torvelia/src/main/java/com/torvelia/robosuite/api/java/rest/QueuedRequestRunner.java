/*
 * Submits a robot run to a management server's REST task queue and follows it to an end on a
 * shared scheduled thread pool, passing every result to a RobotResponseHandler. start builds the
 * HTTP client and hands this runner to the pool, and each run is one step of a state machine that
 * posts the queue request, then polls for status, output values and errors until a final status is
 * reached. The step method and stop are both synchronized on the runner, so a stop from another
 * thread never interleaves with a poll step. The HTTP client and its auth context are created once
 * in start and closed once a final state is reached.
 */
package com.torvelia.robosuite.api.java.rest;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.RQLObjectBuilder;
import com.torvelia.robosuite.api.java.rql.RobotExecutionParameterBuilder;
import com.torvelia.robosuite.api.java.rql.construct.Attribute;
import com.torvelia.robosuite.api.java.rql.construct.AttributeType;
import com.torvelia.robosuite.api.java.rql.construct.Environment;
import com.torvelia.robosuite.api.java.rql.construct.Environments;
import com.torvelia.robosuite.api.java.rql.construct.ExecuteRequest;
import com.torvelia.robosuite.api.java.rql.construct.InputObjectEnvironment;
import com.torvelia.robosuite.api.java.rql.construct.RQLObject;
import com.torvelia.robosuite.api.java.rql.construct.RQLObjects;
import com.torvelia.robosuite.api.java.rql.construct.RepositoryRobotLibrary;
import com.torvelia.robosuite.api.java.rql.construct.RobotErrorResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotOutputObjectResponse;
import com.torvelia.robosuite.api.java.rql.construct.ServerErrorResponse;
import com.torvelia.robosuite.api.java.rql.engine.hotstandby.RobotDoneEvent;
import com.torvelia.robosuite.api.java.rql.engine.hotstandby.RobotResponseHandler;
import com.torvelia.robosuite.api.java.rql.engine.hotstandby.Stoppable;
import com.torvelia.robosuite.api.java.util.Debug;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Does the queued request
 *
 */
class QueuedRequestRunner implements Runnable, Stoppable {

    /**
     * Shared by all runners; a core size of zero keeps no threads while nothing is scheduled, and
     * the keep-alive below lets an idle worker end after 1500 ms.
     */
    private static final ScheduledThreadPoolExecutor POLL_EXECUTOR = new ScheduledThreadPoolExecutor(0);

    static {
        POLL_EXECUTOR.setKeepAliveTime(1500, TimeUnit.MILLISECONDS);
    }

    private static final Debug _DEBUG = Debug.getDebug(QueuedRequestRunner.class);

    protected static final String QUEUE_ROBOT_URL = "api/mc/tasks/queueRobot";
    protected static final String GET_ROBOT_OUTPUT_URL = "api/mc/tasks/getRobotOutputLimited/";
    protected static final String STOP_ROBOT_URL = "api/mc/tasks/stop/";

    /**
     * Supplies the repository URL, project name and credentials used to build every request.
     */
    private final RepositoryRobotLibrary _repositoryRobotLibrary;
    private final String _repositoryUrl;
    private final QueuedRequest.Priority _priority;
    private final String _robotURL;
    private final List<RQLObjectBuilder> _objectBuilders;
    private final int _pollingIntervalMillis;
    private final RobotResponseHandler _robotResponseHandler;
    private final RQLObjects _inputObjects;
    private final long _timeout;
    private final boolean _stopOnError;

    private HttpClientContext _httpClientContext;
    private State _state;
    private String _ticket;
    private HttpClient _httpClient;

    /**
     * Counts of output values and robot errors received so far; each poll sends both counts in its
     * URL, and they grow by the size of each batch received.
     */
    private int _lastReturnValue = 0;
    private int _lastRobotError = 0;

    /**
     * Set from the first poll that returns a non-empty executionId; any later poll that returns a
     * different one ends the run.
     */
    private String _executionId;
    /**
     * Stays -1 until a poll reads robotId from the server response.
     */
    private long _robotId;

    QueuedRequestRunner(RepositoryRobotLibrary repositoryRobotLibrary, QueuedRequest.Priority priority, String robotURL, List<RQLObjectBuilder> objectBuilders, int pollingIntervalMillis, RobotResponseHandler robotResponseHandler, RQLObjects inputObjects, long timeout, boolean stopOnError) {
        this._repositoryRobotLibrary = repositoryRobotLibrary;
        this._repositoryUrl = _repositoryRobotLibrary.getRepositoryURL() + (_repositoryRobotLibrary.getRepositoryURL().endsWith("/") ? "" : "/");
        this._priority = priority;
        this._robotURL = robotURL;
        // Copied, so later changes to the caller's list do not alter the input objects sent in the
        // queue request.
        this._objectBuilders = new ArrayList<>(objectBuilders);
        this._pollingIntervalMillis = pollingIntervalMillis;
        this._robotResponseHandler = robotResponseHandler;
        this._inputObjects = inputObjects;
        this._state = State.INITIALIZED;
        this._robotId = -1;
        this._timeout = timeout;
        this._stopOnError = stopOnError;
    }

    /**
     * The client must exist before the first step runs, because that step posts with it straight
     * away; an error while building it is thrown here and nothing is scheduled.
     */
    public void start() throws RQLException {
        this.initializeHttpClient();

        POLL_EXECUTOR.execute(this);
    }

    @Override
    public void run() {
        this.updateState();
    }

    /**
     * Each call does one step for the current state and schedules the next call itself, so the
     * chain of steps stops as soon as a branch does not reschedule.
     */
    private synchronized void updateState() {
        try {
            if (_DEBUG.isOn()) {
                _DEBUG.log("queued request is running in state " + this._state);
            }
            switch (this._state) {
                case INITIALIZED:
                    // Polling starts only if the server handed out a ticket; otherwise
                    // sendRobotToQueue has already reported the failure and set COMPLETED.
                    if (this.sendRobotToQueue() == State.SENT) {
                        POLL_EXECUTOR.schedule(this, this._pollingIntervalMillis, TimeUnit.MILLISECONDS);
                    }
                    break;
                case SENT:
                case QUEUED:
                case RUNNING:
                    String state = this.pollRobotState();
                    switch (state) {
                        case "QUEUED":
                            this._state = State.QUEUED;
                            POLL_EXECUTOR.schedule(this, this._pollingIntervalMillis, TimeUnit.MILLISECONDS);
                            break;
                        case "RUNNING":
                            // robotStarted is reported only on the first RUNNING status; later
                            // RUNNING polls just schedule the next poll.
                            if (this._state != State.RUNNING) {
                                this._state = State.RUNNING;
                                this._robotResponseHandler.robotStarted(this);
                            }
                            POLL_EXECUTOR.schedule(this, this._pollingIntervalMillis, TimeUnit.MILLISECONDS);
                            break;
                        case "TIMED_OUT":
                            this._state = State.TIMED_OUT;
                            this._robotResponseHandler.handleServerError(new ServerErrorResponse(new Date(), "timed out while waiting in queue"), this);
                            this._robotResponseHandler.robotDone(RobotDoneEvent.FAILED);
                            break;
                        case "CANCELLED":
                            this._state = State.CANCELLED;
                            this._robotResponseHandler.robotDone(RobotDoneEvent.STOPPED);
                            break;
                        case "COMPLETED":
                            // A run can finish between two polls without ever being seen as
                            // RUNNING, so robotStarted is sent here to keep the handler's
                            // started-then-done order.
                            if (this._state != State.RUNNING) {
                                this._robotResponseHandler.robotStarted(this);
                            }
                            this._state = State.COMPLETED;
                            this._robotResponseHandler.robotDone(RobotDoneEvent.COMPLETED);
                            break;
                        case "FAILED":
                            // a failure found while polling has already been reported to the
                            // response handler and has set the state to COMPLETED
                            if (this._state != State.COMPLETED) {
                                this._state = State.COMPLETED;
                                this._robotResponseHandler.handleServerError(new ServerErrorResponse(new Date(), "the task failed on the server"), this);
                                this._robotResponseHandler.robotDone(RobotDoneEvent.FAILED);
                            }
                            break;
                        default:
                            // Any status string not listed above is treated as a failure and ends
                            // polling.
                            this._robotResponseHandler.handleError(new RQLException("Unknown state returned by server: " + state), this);
                            this._state = State.COMPLETED;
                            this._robotResponseHandler.robotDone(RobotDoneEvent.FAILED);
                            break;
                    }
                    break;
            }
        } catch (RQLException e) {
            // stop only succeeds in QUEUED or RUNNING; in any other state it throws, which leads
            // to the inner catch, where the run is reported as failed and the client is closed.
            try {
                this.stop();
                // keep polling so the stopped task is picked up on the next poll
                POLL_EXECUTOR.schedule(this, this._pollingIntervalMillis, TimeUnit.MILLISECONDS);
            } catch (RQLException rqlException) {
                this._robotResponseHandler.robotDone(RobotDoneEvent.FAILED);
                this._state = State.COMPLETED;
            }
        } finally {
            // Terminal states close the client here; every branch that reschedules leaves the
            // state non-terminal, so no later step runs with a closed client.
            if (this._state == State.COMPLETED || this._state == State.CANCELLED || this._state == State.TIMED_OUT) {
                this.closeHttpClient();
            }
        }
    }

    private void closeHttpClient() {
        if (this._httpClient instanceof Closeable) {
            try {
                ((Closeable) this._httpClient).close();
            } catch (IOException e) {
                // the client is no longer used, so a failure to close it is ignored
            }
        }
    }

    /**
     * Single access point for the client built in initializeHttpClient; it is null before start is
     * called.
     */
    protected HttpClient getHttpClient() {
        return this._httpClient;
    }


    /**
     * Returns the server's statusCode string, or "FAILED" after reporting an error itself; in that
     * case the state is already COMPLETED, so the FAILED branch in updateState does not report it
     * a second time.
     */
    private String pollRobotState() throws RQLException {
        try {
            // The ticket is URL-encoded and followed by the two counters; for example, after 3
            // values and 1 error have been received, the URL ends in "/<ticket>/3/1".
            HttpGet get = new HttpGet(this._repositoryUrl + GET_ROBOT_OUTPUT_URL + URLEncoder.encode(this._ticket, String.valueOf(StandardCharsets.UTF_8)) + "/" + this._lastReturnValue + "/" + this._lastRobotError);

            HttpResponse response = getHttpClient().execute(get, this._httpClientContext);

            JSONObject responseObject = this.responseToJSONObject(response);

            String executionId = responseObject.getString("executionId");

            // An empty executionId is skipped, so a server that has not yet assigned one neither
            // sets nor checks the stored id.
            if(!"".equals(executionId)) {
                if (this._executionId == null) {
                    this._executionId = executionId;
                } else if(!(this._executionId.equals(executionId))) {
                    // the server answered for a different execution than the one requested
                    this._robotResponseHandler.handleServerError(new ServerErrorResponse(new Date(), "the execution id returned from the server did not match the execution id in the request"), this);
                    this._robotResponseHandler.robotDone(RobotDoneEvent.FAILED);
                    this._state = State.COMPLETED;
                    return "FAILED";
                }
            }
            this._robotId = responseObject.getLong("robotId");

            // Values are passed to the handler in the order the server lists them, and before any
            // errors from the same response.
            if (responseObject.has("values")) {
                JSONArray values = (JSONArray) responseObject.get("values");
                this._lastReturnValue += values.length();
                for (int i = 0; i < values.length(); i++) {
                    RobotOutputObjectResponse outputResponse = this.valueToOutputResponse((JSONObject) values.get(i));
                    this._robotResponseHandler.handleReturnedValue(outputResponse, this);
                }
            }
            if (responseObject.has("errors")) {
                JSONArray errors = (JSONArray) responseObject.get("errors");
                this._lastRobotError += errors.length();
                for (int i = 0; i < errors.length(); i++) {
                    RobotErrorResponse robotErrorResponse = this.errorToRobotErrorResponse((JSONObject) errors.get(i));
                    this._robotResponseHandler.handleRobotError(robotErrorResponse, this);
                }
            }

            return responseObject.getString("statusCode");

        } catch (Throwable e) {
            this._robotResponseHandler.handleServerError(new ServerErrorResponse(new Date(), "An error occurred while communicating with the server"), this);
            this._robotResponseHandler.robotDone(RobotDoneEvent.FAILED);
            this._state = State.COMPLETED;
            return "FAILED";
        }
    }

    /**
     * The robot id is narrowed to int to fit RobotErrorResponse; the error time is read from the
     * server's "date" value in epoch milliseconds.
     */
    private RobotErrorResponse errorToRobotErrorResponse(JSONObject error) {
        return new RobotErrorResponse(new Date(error.getLong("date")), error.getString("robotUrl"), this._executionId, error.getInt("robotRunId"), (int) this._robotId, error.getString("errorMessage"),
                error.getString("errorLocation"), error.getString("errorLocationCode"),null);
    }

    /**
     * Each JSON attribute becomes an Attribute with its name, its type parsed from the "type"
     * string, and a value that is null when the JSON value is null; the response is stamped with
     * the local time of receipt.
     */
    private RobotOutputObjectResponse valueToOutputResponse(JSONObject value) {
        JSONArray jsonAttributes = (JSONArray)value.get("attributes");
        List<Attribute> attributes = new ArrayList<>();
        for(int i = 0; i < jsonAttributes.length(); i++) {
            JSONObject jsonAttribute = (JSONObject)jsonAttributes.get(i);
            attributes.add(new Attribute(jsonAttribute.getString("name"), jsonAttribute.isNull("value") ? null : jsonAttribute.getString("value"), AttributeType.parseAttributeType(jsonAttribute.getString("type"))));
        }
        RQLObject outputObject = new RQLObject(value.getString("typeName"), attributes );
        return new RobotOutputObjectResponse(new Date(), this._robotURL, this._executionId, value.getInt("robotRunId"), (int) this._robotId, outputObject);
    }

    /**
     * Returns SENT only when a non-empty ticket came back; every other outcome reports an error,
     * signals robotDone FAILED and returns COMPLETED.
     */
    private State sendRobotToQueue() throws RQLException {
        try {
            JSONObject queueRobotRequest = this.toQueueRobotRequest();
            HttpPost post = new HttpPost(_repositoryUrl + QUEUE_ROBOT_URL);

            StringEntity entity = new StringEntity(queueRobotRequest.toString(), ContentType.APPLICATION_JSON.withCharset("utf-8"));

            post.setEntity(entity);

            HttpResponse response = this.getHttpClient().execute(post, this._httpClientContext);

            JSONObject responseObject = this.responseToJSONObject(response);

            // requestSent is called only after a response has been parsed, so it is skipped when
            // the post or the parsing fails; the ExecuteRequest passed here has no execution id
            // yet, because no poll has run.
            this._robotResponseHandler.requestSent(null, this.toExecuteRequest());

            if(!"".equals(responseObject.getString("ticket"))) {
                this._ticket = responseObject.getString("ticket");
                this._robotResponseHandler.requestAccepted(this._ticket);
                this._state = State.SENT;
            } else {
                // the server did not hand out a ticket, so the request was not accepted
                this._robotResponseHandler.handleError(new RQLException(responseObject.toString()), this);
                this._robotResponseHandler.robotDone(RobotDoneEvent.FAILED);
                this._state = State.COMPLETED;
            }
        } catch (IOException | JSONException e) {
            // communication with the server or parsing its response failed
            this._robotResponseHandler.handleError(new RQLException(e.getMessage(), e), this);
            this._robotResponseHandler.robotDone(RobotDoneEvent.FAILED);
            this._state = State.COMPLETED;
        }

        return this._state;
    }

    /**
     * Builds a body of the form {priority, timeout, stopOnError, robotInfo: {projectName,
     * robotName}, robotInputConfig: {inputObjects: [...]}}, with one entry per object builder.
     */
    private JSONObject toQueueRobotRequest() {
        JSONObject request = new JSONObject();
        request.put("priority", this._priority.toString());
        request.put("timeout", this._timeout);
        request.put("stopOnError", this._stopOnError);
        JSONObject robotInfo = new JSONObject();
        robotInfo.put("projectName", this._repositoryRobotLibrary.getProjectName());
        robotInfo.put("robotName", this._robotURL);
        request.put("robotInfo", robotInfo);
        JSONObject robotInputConfig = new JSONObject();
        JSONArray inputObjects = new JSONArray();

        for (RQLObjectBuilder ob : this._objectBuilders) {
            inputObjects.put(ob.toJSON());
        }
        robotInputConfig.put("inputObjects", inputObjects);
        request.put("robotInputConfig", robotInputConfig);

        return request;
    }

    /**
     * A fresh context per runner keeps each run's credentials and auth cache apart from other
     * runners.
     */
    private void initializeHttpClient() throws RQLException {

        try {

            String userName = this._repositoryRobotLibrary.getUserName();
            String password = this._repositoryRobotLibrary.getPassword();

            this._httpClientContext = new HttpClientContext();
            this._httpClient = HttpClients.createDefault();

            // Authentication is set up only when both user name and password are non-empty;
            // otherwise requests go out without credentials.
            if (userName != null && password != null && userName.length() > 0 && password.length() > 0) {

                URL url = new URL(this._repositoryRobotLibrary.getRepositoryURL());
                BasicScheme basicAuth = new BasicScheme();
                CredentialsProvider provider = new BasicCredentialsProvider();
                NTCredentials credentials = createNTCredentials(userName, password);
                // URL.getPort gives -1 when the repository URL has no explicit port, and AuthScope
                // takes -1 as any port.
                provider.setCredentials(new AuthScope(url.getHost(), url.getPort()), credentials);

                this._httpClientContext.setCredentialsProvider(provider);
                AuthCache authCache = new BasicAuthCache();
                // Putting a BasicScheme in the auth cache for this host makes the client send
                // credentials with the first request instead of waiting for a challenge.
                authCache.put(new HttpHost(url.getHost(), url.getPort(), url.getProtocol()), basicAuth);
                this._httpClientContext.setAuthCache(authCache);

            }
        } catch (IOException e) {
            throw new RQLException("unable to initialize http client", e);
        }
    }

    /**
     * For a non-200 reply, the thrown message prefers a JSON "message" field in the body; for
     * example, a 404 with a plain body gives "server returned error 404 / Not Found".
     */
    private JSONObject responseToJSONObject(HttpResponse response) throws IOException {
        String resultBody = getBodyString(response);
        if ( response.getStatusLine().getStatusCode() == 200 && resultBody != null ) {
            return new JSONObject(resultBody);
        } else {
            String message = response.getStatusLine().getReasonPhrase();
            if (resultBody != null && !"".equals(resultBody)) {
                try {
                    JSONObject errorMessage = new JSONObject(resultBody);
                    message = errorMessage.getString("message");
                } catch (JSONException je) {
                    // ignore and fallback to using the reason phrase
                }
            }
            throw new IOException("server returned error " + response.getStatusLine().getStatusCode() + " / " + message);
        }
    }

    /**
     * Reads the whole entity in 1 KB chunks and decodes it as UTF-8; content that cannot be read
     * with IllegalStateException yields null, which responseToJSONObject treats as a failed reply.
     */
    private String getBodyString(HttpResponse response) throws IOException {
        try {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            InputStream inputStream = response.getEntity().getContent();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
            return result.toString("UTF-8");
        } catch (IllegalStateException e) {
            // content not readable; treated as no body
            return null;
        }
    }

    /**
     * The name is split on single backslashes and passed to NTCredentials as user, password,
     * workstation and domain; for example "CORP\ws1\alice" gives user alice, workstation ws1 and
     * domain CORP.
     */
    private static NTCredentials createNTCredentials(String username, String password) throws IllegalArgumentException {
        String[] splitUserName = username.split("\\\\");
        if (splitUserName.length == 1) {
            return new NTCredentials(splitUserName[0], password, "", "");
        } else if (splitUserName.length == 2) {
            return new NTCredentials(splitUserName[1], password, "", splitUserName[0]);
        } else if (splitUserName.length == 3) {
            return new NTCredentials(splitUserName[2], password, splitUserName[1], splitUserName[0]);
        } else if (splitUserName.length == 4) {
            try {
                Integer.parseInt(splitUserName[3].trim());
            } catch (Exception e) {
                throw new IllegalArgumentException("Unrecognized lm compatibility level: " + splitUserName[3] + ".");
            }
            return new NTCredentials(splitUserName[2], password, splitUserName[1], splitUserName[0]);
        } else {
            throw new IllegalArgumentException("The username must be supplied as 'username', 'domain\\username', or 'domain\\workstation-name\\username' and are not allowed to contain other \\'s.");
        }
    }

    /**
     * Describes the run to the response handler with the input objects and default execution
     * parameters; the execution id is null until a poll has supplied one.
     */
    public ExecuteRequest toExecuteRequest() {
        InputObjectEnvironment input = new InputObjectEnvironment(this._inputObjects);
        List<Environment> envList = new ArrayList<>();
        envList.add(input);
        envList.add(new RobotExecutionParameterBuilder().toCommonEnvironment());
        Environments environments = new Environments(envList);
        return new ExecuteRequest(this._repositoryRobotLibrary.getUserName(), this._repositoryRobotLibrary.getPassword(), this._robotURL, this._repositoryRobotLibrary, environments, this._repositoryRobotLibrary.getProjectName(), this._executionId);
    }

    @Override
    public synchronized void stop() throws RQLException {
        try {
            switch (this._state) {
                case QUEUED:
                case RUNNING:
                    HttpGet get = new HttpGet(this._repositoryUrl + STOP_ROBOT_URL + this._ticket);
                    HttpResponse response = this.getHttpClient().execute(get, this._httpClientContext);
                    // Consuming the body lets the client reuse the connection; stop does not
                    // change the state, and the following poll is expected to report CANCELLED.
                    EntityUtils.consume(response.getEntity());
                    break;
                default:
                    // stopping is only possible while queued or running
                    throw new RQLException("task or robot cannot be stopped while in " + this._state.name() + " state");
            }
        } catch(IOException e) {
            throw new RQLException("I/O error occurred while trying to stop the task", e);
        }
    }


    /**
     * The order of steps is INITIALIZED, then SENT once a ticket arrives, then QUEUED or RUNNING
     * while polling, until one of the final states CANCELLED, TIMED_OUT or COMPLETED is reached.
     */
    private enum State { INITIALIZED, SENT, QUEUED, RUNNING, CANCELLED, TIMED_OUT, COMPLETED,
        MC_SHUT_DOWN
    }
}
