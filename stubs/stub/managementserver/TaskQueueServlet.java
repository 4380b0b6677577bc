package stub.managementserver;

import com.torvelia.robosuite.api.java.rest.QueuedRequest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The task queue of the management server stand-in (see {@link ManagementServerStandIn}), mounted
 * at api/mc/tasks/ and answering what the project's QueuedRequestRunner sends:
 * <ul>
 * <li>POST queueRobot, a JSON request: queues the robot and answers {"ticket"};</li>
 * <li>GET getRobotOutputLimited/&lt;ticket&gt;/&lt;valuesSeen&gt;/&lt;errorsSeen&gt;: executionId
 * ("" until the robot runs), robotId, statusCode (QUEUED, RUNNING, COMPLETED, CANCELLED, TIMED_OUT)
 * and the values and errors past the ones the caller has seen;</li>
 * <li>GET stop/&lt;ticket&gt;: cancels a task that is queued or running.</li>
 * </ul>
 * It runs no robot. A task waits in the queue for {@code queuedMillis}, then "runs" for
 * {@code runMillis}, during which it returns each input object as a value (its attributes as
 * text; an OAuth input, which has none, returns the user and application name it was sent with),
 * spread over the run. A task not completed within the request's timeout (seconds from queueing)
 * ends TIMED_OUT. The times default to 1000 and 2000 ms, or the system properties
 * stub.tasks.queuedMillis and stub.tasks.runMillis. Errors answer with a status and {"message"}.
 * The Basic credentials are checked by {@link BasicAuthFilter} in front of api/.
 */
public class TaskQueueServlet extends HttpServlet {

    /** One queued robot; times are System.currentTimeMillis() values. */
    private static class Task {
        final String ticket = UUID.randomUUID().toString();
        final String executionId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        final JSONObject request;
        final long robotId;
        final int robotRunId;
        final long queuedAt;
        final long startsAt;
        final long endsAt;
        final long deadline;
        final JSONArray values = new JSONArray();
        final long[] valueTimes;
        long cancelledAt = -1;

        Task(JSONObject request, long robotId, int robotRunId, long queuedMillis, long runMillis) {
            this.request = request;
            this.robotId = robotId;
            this.robotRunId = robotRunId;
            queuedAt = System.currentTimeMillis();
            startsAt = queuedAt + queuedMillis;
            endsAt = startsAt + runMillis;
            deadline = queuedAt + request.getLong("timeout") * 1000;
            JSONArray inputs = request.getJSONObject("robotInputConfig").getJSONArray("inputObjects");
            valueTimes = new long[inputs.length()];
            for (int i = 0; i < inputs.length(); i++) {
                values.put(toValue(inputs.getJSONObject(i)));
                valueTimes[i] = startsAt + runMillis * (i + 1) / (inputs.length() + 1);
            }
        }

        private JSONObject toValue(JSONObject input) {
            JSONArray attributes = new JSONArray();
            if ("OAUTH".equals(input.getString("type"))) {
                JSONObject oauth = input.getJSONObject("oauth");
                attributes.put(attribute("userName", oauth.get("userName")));
                attributes.put(attribute("applicationName", oauth.get("applicationName")));
            } else {
                JSONArray inputAttributes = input.getJSONArray("attributes");
                for (int i = 0; i < inputAttributes.length(); i++) {
                    JSONObject a = inputAttributes.getJSONObject(i);
                    attributes.put(attribute(a.getString("name"), a.opt("value")));
                }
            }
            JSONObject value = new JSONObject();
            value.put("typeName", input.getString("variableName"));
            value.put("robotRunId", robotRunId);
            value.put("attributes", attributes);
            return value;
        }

        private static JSONObject attribute(String name, Object value) {
            JSONObject attribute = new JSONObject();
            attribute.put("name", name);
            attribute.put("value", value == null ? JSONObject.NULL : value);
            attribute.put("type", "text");
            return attribute;
        }

        synchronized String status(long now) {
            if (cancelledAt >= 0) {
                return "CANCELLED";
            }
            if (now >= endsAt && endsAt <= deadline) {
                return "COMPLETED";
            }
            if (now >= deadline) {
                return "TIMED_OUT";
            }
            return now >= startsAt ? "RUNNING" : "QUEUED";
        }

        /** The moment the task stopped changing, or now if it has not. */
        synchronized long until(long now) {
            long until = Math.min(now, deadline);
            return cancelledAt >= 0 ? Math.min(until, cancelledAt) : until;
        }

        synchronized boolean cancel(long now) {
            String status = status(now);
            if (status.equals("QUEUED") || status.equals("RUNNING")) {
                cancelledAt = now;
                return true;
            }
            return false;
        }
    }

    private final RepositoryState state;
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private final Map<String, Long> robotIds = new ConcurrentHashMap<>();
    private final AtomicInteger robotRuns = new AtomicInteger();
    private volatile long queuedMillis = Long.getLong("stub.tasks.queuedMillis", 1000);
    private volatile long runMillis = Long.getLong("stub.tasks.runMillis", 2000);

    TaskQueueServlet(RepositoryState state) {
        this.state = state;
    }

    /** How long tasks queued from now on wait in the queue and run. */
    public void setTimes(long queuedMillis, long runMillis) {
        this.queuedMillis = queuedMillis;
        this.runMillis = runMillis;
    }

    /** The JSON request a ticket was handed out for, as received; null for an unknown ticket. */
    public JSONObject getRequest(String ticket) {
        Task task = tasks.get(ticket);
        return task == null ? null : task.request;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!"/queueRobot".equals(req.getPathInfo())) {
            error(resp, HttpServletResponse.SC_NOT_FOUND, "no such operation: " + req.getPathInfo());
            return;
        }
        JSONObject request;
        try (InputStream in = req.getInputStream()) {
            request = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            QueuedRequest.Priority.valueOf(request.getString("priority"));
        } catch (JSONException | IllegalArgumentException e) {
            error(resp, HttpServletResponse.SC_BAD_REQUEST, "bad queueRobot request: " + e.getMessage());
            return;
        }
        JSONObject robotInfo = request.getJSONObject("robotInfo");
        String project = robotInfo.getString("projectName");
        synchronized (state) {
            if (!state.projects.containsKey(project)) {
                error(resp, HttpServletResponse.SC_NOT_FOUND, "no project named " + project);
                return;
            }
        }
        long robotId = robotIds.computeIfAbsent(project + "\n" + robotInfo.getString("robotName"), k -> (long) robotIds.size() + 1);
        Task task = new Task(request, robotId, robotRuns.incrementAndGet(), queuedMillis, runMillis);
        tasks.put(task.ticket, task);
        ManagementServerStandIn.log("queued " + task.ticket + ": " + request);
        JSONObject answer = new JSONObject();
        answer.put("ticket", task.ticket);
        json(resp, answer);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String[] path = req.getPathInfo() == null ? new String[0] : req.getPathInfo().substring(1).split("/");
        Task task = path.length > 1 ? tasks.get(path[1]) : null;
        if (task == null) {
            error(resp, HttpServletResponse.SC_NOT_FOUND, "no task for " + req.getPathInfo());
            return;
        }
        long now = System.currentTimeMillis();
        if (path[0].equals("stop") && path.length == 2) {
            if (task.cancel(now)) {
                ManagementServerStandIn.log("stopped " + task.ticket);
            }
            return;
        }
        if (!path[0].equals("getRobotOutputLimited") || path.length != 4) {
            error(resp, HttpServletResponse.SC_NOT_FOUND, "no such operation: " + req.getPathInfo());
            return;
        }
        int valuesSeen;
        try {
            valuesSeen = Integer.parseInt(path[2]);
            Integer.parseInt(path[3]);
        } catch (NumberFormatException e) {
            error(resp, HttpServletResponse.SC_BAD_REQUEST, "bad counters in " + req.getPathInfo());
            return;
        }
        String status = task.status(now);
        long until = task.until(now);
        JSONObject answer = new JSONObject();
        answer.put("executionId", until >= task.startsAt ? task.executionId : "");
        answer.put("robotId", task.robotId);
        answer.put("statusCode", status);
        JSONArray values = new JSONArray();
        for (int i = Math.max(valuesSeen, 0); i < task.valueTimes.length && task.valueTimes[i] <= until; i++) {
            values.put(task.values.get(i));
        }
        answer.put("values", values);
        // the stand-in runs no robot, so there are never robot errors
        answer.put("errors", new JSONArray());
        json(resp, answer);
    }

    private static void json(HttpServletResponse resp, JSONObject answer) throws IOException {
        resp.setContentType("application/json;charset=UTF-8");
        resp.getOutputStream().write(answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpServletResponse resp, int status, String message) throws IOException {
        resp.setStatus(status);
        JSONObject answer = new JSONObject();
        answer.put("message", message);
        json(resp, answer);
    }
}
