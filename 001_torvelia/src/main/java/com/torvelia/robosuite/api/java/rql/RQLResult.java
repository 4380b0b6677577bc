/*
 * Holds the outcome of one RQL request: the request itself plus an unmodifiable copy of the
 * responses it produced, with filtered views of those responses. Each query method scans the
 * stored responses in order and collects those of one response type, so its results keep the order
 * in which the responses were given. Output objects are gathered into an RQLObjects, which the
 * name and signature filters narrow further. The getObjects variants then turn each RQLObject into
 * an ExtractedObject holding its name and attribute values.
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

public final class RQLResult implements Serializable {

	private static final long serialVersionUID = 4989827257523367794L;

	/**
	 * Builds each ExtractedObject from the object's name and a new list of its attribute values,
	 * in the order the attribute map's values() iterates; an empty input gives an empty list.
	 */
	private static List toExtractedObjects(RQLObjects objects) {
        int length = objects.size();
        List<ExtractedObject> extractedObjects = new ArrayList(length);
        for (int i=0; i<length; i++) {
            RQLObject object = objects.getObject(i);
            ExtractedObject extractedObject = new ExtractedObject(object.getName(), new ArrayList(object.getAttributes().values()));
            extractedObjects.add(extractedObject);
        }
        return extractedObjects;
    }

    private final RQLRequest _request;
    private final List<RQLResponse> _responses;

    /**
     * Both arguments must be non-null. Every element is checked to be an RQLResponse before any
     * state is set, so a null element, or an element of another type added through a raw list,
     * fails with IllegalArgumentException. The responses are copied and then wrapped, so later
     * changes to the caller's list do not show here and callers cannot modify the stored list.
     */
    public RQLResult(RQLRequest request, List<RQLResponse> responses) {
        if (request == null || responses == null) {
            throw new NullPointerException();
        }
        int size = responses.size();
        for (int i=0; i<size; i++) {
            if (!(responses.get(i) instanceof RQLResponse)) {
                throw new IllegalArgumentException("All objects in the list of responses must be RQLResponse instances.");
            }
        }
        _request = request;
        _responses = Collections.unmodifiableList(new ArrayList<RQLResponse>(responses));
    }

    /**
     * Returns a new list of the ErrorResponse entries in response order; it is empty when there
     * are none.
     */
    public List<ErrorResponse> getErrors() {
        int size = _responses.size();
        List<ErrorResponse> errorResponses = new ArrayList<ErrorResponse>();
        for (int i=0; i<size; i++) {
            Object response = _responses.get(i);
            if (response instanceof ErrorResponse) {
                errorResponses.add((ErrorResponse)response);
            }
        }
        return errorResponses;
    }

    /**
     * Collects the text of each RobotMessageResponse, in response order.
     */
    public List<String> getMessages() {
        int size = _responses.size();
        List<String> messages = new ArrayList<String>();
        for (int i=0; i<size; i++) {
            Object response = _responses.get(i);
            if (response instanceof RobotMessageResponse) {
                messages.add(((RobotMessageResponse)response).getMessage());
            }
        }
        return messages;
    }

    /**
     * Builds a fresh RQLObjects on each call and converts every output object to an
     * ExtractedObject.
     */
    public List getObjects() {
        return toExtractedObjects(getOutputObjects());
    }

    public List getObjectsByName(String modelName) {
        return toExtractedObjects(getOutputObjects().getByName(modelName));
    }

    public List getObjectsBySignature(List attributeNames) {
        return toExtractedObjects(getOutputObjects().getBySignature(attributeNames));
    }

    /**
     * Gathers the output object of each RobotOutputObjectResponse, in response order, into a new
     * RQLObjects; the name and signature lookups all start from this.
     */
    public RQLObjects getOutputObjects() {
        int size = _responses.size();
        List<RQLObject> outputObjects = new ArrayList<RQLObject>();
        for (int i=0; i<size; i++) {
            Object response = _responses.get(i);
            if (response instanceof RobotOutputObjectResponse) {
                outputObjects.add(((RobotOutputObjectResponse)response).getOutputObject());
            }
        }
        return new RQLObjects(outputObjects);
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

    /**
     * Returns the stored unmodifiable list itself.
     */
    public List getRQLResponses() {
        return _responses;
    }

    /**
     * Keeps each response for which responseType.isInstance is true, so subclasses of responseType
     * match as well; for example, passing RQLResponse.class returns every response.
     */
    public List<RQLResponse> getRQLResponsesByClass(Class responseType) {
        int size = _responses.size();
        List<RQLResponse> responsesByClass = new ArrayList<RQLResponse>();
        for (int i=0; i<size; i++) {
            RQLResponse response = _responses.get(i);
            if (responseType.isInstance(response)) {
                responsesByClass.add(response);
            }
        }
        return responsesByClass;
    }

    public List getPingResponses() {
        return getRQLResponsesByClass(PingResponse.class);
    }

    /**
     * Gives an execution id only for an ExecuteRequest; for any other request, or when no response
     * carries one, it returns null. The id comes from the first response in order that is either a
     * ServerExecutionEventResponse or a RobotResponse, and later responses are not examined.
     */
    public String getExecutionId() {
        if (_request instanceof ExecuteRequest) {
            int size = _responses.size();
            for (int i=0; i<size; i++) {
                Object response = _responses.get(i);
                if (response instanceof ServerExecutionEventResponse) {
                    return ((ServerExecutionEventResponse)response).getExecutionId();
                }
                else if (response instanceof RobotResponse) {
                    return ((RobotResponse)response).getExecutionId();
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "RQLResult(request="+_request+", responses"+_responses+')';
    }

}
