/*
 * Pairs an RQL request with the list of responses it produced and offers filtered views of that
 * list. The constructor checks that every element is an RQLResponse and stores an unmodifiable
 * copy. Each query method scans the stored responses in order and builds a new result on every
 * call. The views are errors, robot messages, output objects (either as RQLObjects or converted to
 * ExtractedObject), responses of a given class, and the execution id. Nothing is cached, so
 * repeated calls rescan the list.
 */
package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.rql.construct.ErrorResponse;
import com.torvelia.robosuite.api.java.rql.construct.ExecuteRequest;
import com.torvelia.robosuite.api.java.rql.construct.ExtractedObject;
import com.torvelia.robosuite.api.java.rql.construct.PingResponse;
import com.torvelia.robosuite.api.java.rql.construct.RQLObject;
import com.torvelia.robosuite.api.java.rql.construct.RQLObjects;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotMessageResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotOutputObjectResponse;
import com.torvelia.robosuite.api.java.rql.construct.RobotResponse;
import com.torvelia.robosuite.api.java.rql.construct.ServerExecutionEventResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the request that was sent to the RoboSuite RQL and the results of the
 * request.
 * 
 * Instances of {@link RQLResult} are immutable.
 * 
 */
public final class RQLResult implements Serializable {

    private static final long serialVersionUID = 4989827257523367794L;

    /**
     * Converts each RQLObject into an ExtractedObject holding the object's name and a list copy of
     * its attribute map entries, keeping index order. An empty RQLObjects gives an empty list.
     */
    private static List toExtractedObjects(final RQLObjects objects) {
        final int length = objects.size();
        final List extractedObjects = new ArrayList(length);
        for (int i = 0; i < length; i++) {
            final RQLObject object = objects.getObject(i);
            ExtractedObject extractedObject = new ExtractedObject(object
                    .getName(), new ArrayList(object.getAttributes().entrySet()));
            extractedObjects.add(extractedObject);
        }
        return extractedObjects;
    }

    private final RQLRequest _request;

    private final List _responses;

    public RQLResult(RQLRequest request, List responses) {
        if (request == null || responses == null) {
            throw new NullPointerException();
        }
        // Validating up front lets the query methods rely on the list holding only RQLResponse
        // instances. A null element fails instanceof and causes an IllegalArgumentException.
        for (int i = 0; i < responses.size(); i++) {
            if (!(responses.get(i) instanceof RQLResponse)) {
                throw new IllegalArgumentException(
                        "All objects in the list of responses must be RQLResponse instances.");
            }
        }
        _request = request;
        // Copying before wrapping means changes the caller makes to its own list afterwards cannot
        // alter this result. getRQLResponses hands out this read-only view.
        _responses = Collections.unmodifiableList(new ArrayList(responses));
    }

    /**
     * Returns a new, modifiable list on each call, so callers can change it without affecting this
     * result.
     */
    public List getErrors() {
        final List errorResponses = new ArrayList();
        for (int i = 0; i < _responses.size(); i++) {
            final Object response = _responses.get(i);
            if (response instanceof ErrorResponse) {
                errorResponses.add(response);
            }
        }
        return errorResponses;
    }

    /**
     * Collects the message of each RobotMessageResponse in response order, not the response object
     * itself.
     */
    public List getMessages() {
        final List messages = new ArrayList();
        for (int i = 0; i < _responses.size(); i++) {
            final Object response = _responses.get(i);
            if (response instanceof RobotMessageResponse) {
                messages.add(((RobotMessageResponse) response).getMessage());
            }
        }
        return messages;
    }

    public List getObjects() {
        return toExtractedObjects(getOutputObjects());
    }

    /**
     * Filtering by model name is delegated to RQLObjects.getByName before the conversion.
     */
    public List getObjectsByName(String modelName) {
        return toExtractedObjects(getOutputObjects().getByName(modelName));
    }

    public List getObjectsBySignature(List attributeNames) {
        return toExtractedObjects(getOutputObjects().getBySignature(
                attributeNames));
    }

    /**
     * Gathers the output object of each RobotOutputObjectResponse in order. For example, responses
     * [message, output A, error, output B] yield RQLObjects of [A, B].
     */
    public RQLObjects getOutputObjects() {
        final List objects = new ArrayList();
        for (int i = 0; i < _responses.size(); i++) {
            final Object response = _responses.get(i);
            if (response instanceof RobotOutputObjectResponse) {
                final RobotOutputObjectResponse r = (RobotOutputObjectResponse) response;
                objects.add(r.getOutputObject());
            }
        }
        return new RQLObjects(objects);
    }

    public RQLObjects getOutputObjectsByName(String modelName) {
        return getOutputObjects().getByName(modelName);
    }

    public RQLObjects getOutputObjectsBySignature(List attributeNames) {
        return getOutputObjects().getBySignature(attributeNames);
    }

    public RQLRequest getRQLRequest() {
        return _request;
    }

    public List getRQLResponses() {
        return _responses;
    }

    /**
     * Class.isInstance also matches subclasses of responseType. A null element never matches.
     */
    public List getRQLResponsesByClass(Class responseType) {
        final List responses = new ArrayList();
        for (int i = 0; i < _responses.size(); i++) {
            final Object response = _responses.get(i);
            if (responseType.isInstance(response)) {
                responses.add(response);
            }
        }
        return responses;
    }

    public List getPingResponses() {
        return getRQLResponsesByClass(PingResponse.class);
    }

    /**
     * Only execute requests yield an id. The first response that is either a
     * ServerExecutionEventResponse or a RobotResponse decides the result, even if its id is null.
     * Any other request type, or no such response, gives null.
     */
    public String getExecutionId() {
        if (_request instanceof ExecuteRequest) {
            for (int i = 0; i < _responses.size(); i++) {
                final Object response = _responses.get(i);
                if (response instanceof ServerExecutionEventResponse) {
                    return ((ServerExecutionEventResponse) response)
                            .getExecutionId();
                } else if (response instanceof RobotResponse) {
					return ((RobotResponse) response).getExecutionId();
                }
            }
        }
        return null;
    }

    public String toString() {
        return "RQLResult(" + "request=" + _request + ", responses"
                + _responses + ')';
    }

}
