package com.torvelia.robosuite.api.java.rql;

import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>The super class for exceptions that should be thrown by 
 * <code>RQLEngine.request(..)</code>. 
 * Any classes implementing the 
 * <code>RQLEngine</code>-interface should throw RQLExceptions when errors occur only
 * if these errors can't be sent to the supplied <code>RQLHandler</code>, for 
 * example if an I/O error occurs.</p>
 *
 */
public class RQLException extends Exception {
    
    /**
     * The responses collected at the point when the exception where thrown.
     */
    private List _responses;
    
    /**
     * The request that failed.
     */
    private RQLRequest _request;
    
    /**
     * The RQLException constructor.
     * @param message the message
     * @param cause the cause (optional)
     * @param request the RQL request highlighting the issue
     * @param responses a list of RQL responses
     */
    public RQLException(String message, Throwable cause, RQLRequest request,
                    List responses) {
        // Message and cause go to the two-argument constructor; request and responses are then set
        // once through initRQLConstructs(..).
        this(message,cause);
        initRQLConstructs(request, responses);
    }
    
    /**
     * The RQLException constructor
     * @param message a message highlighting the issue
     * @param request the RQL request
     * @param responses a list of RQL responses
     */
    public RQLException(String message, RQLRequest request,
                        List responses) {
        this(message, (Throwable)null);
        initRQLConstructs(request, responses);
    }
    
    /**
     * The RQLException, maps to super "Exception(String)"; the cause is
     * not recorded.
     * @param message the message
     * @param cause the Throwable
     */
    public RQLException(String message, Throwable cause) {
        super(message, cause);
    }
    
    /**
     * The RQLException, maps to super "Exception(String)"
     * @param message the message
     */
    public RQLException(String message) {
        this(message, null);
    }

    /**
     * The RQLException constructor
     * @param cause the Throwable.
     */
    public RQLException(Throwable cause) {
        // Takes the cause's message as its own, or null when the cause is null.
        this(cause != null ? cause.getMessage() : null, cause);
    }

    /**
     * The list of Responses collected when the exception occured.
     * @return a list of RQLResponses
     */
    public List getRQLResponses() {
        return _responses;
    }

    /**
     * The RQLRequest that caused the exception.
     * @return the RQLRequest
     */
    public RQLRequest getRQLRequest() {
        return _request;
    }
    
    /**
     * This method is used to initialize the RQLConstructs of this RQLException.
     *
     * @param request the RQLRequest that is the origin to this Exception.
     * @param responses the list <code>RQLResponse</code>s collected when the 
     * RQLException occurred.
     * @return This RQLException. This makes it possible to create it inline in
     * throw statements.
     * @throws IllegalStateException if the RQLException has been initialized with 
     * nonnull RQLConstructs previously.
     */
    public synchronized RQLException initRQLConstructs(RQLRequest request,
                    List responses) {
        // After one successful call, _responses is non-null, so any later call throws.
        if (_request != null || _responses != null) {
            throw new IllegalStateException("The RQLConstruct properties have "
                    + "allready been initialized.");
        }
        this._request = request;
        // responses must not be null; the list is copied and wrapped, so later changes to the
        // caller's list do not show up here and callers cannot modify it.
        this._responses = Collections.unmodifiableList(new ArrayList(responses));
        return this;
    }

}
