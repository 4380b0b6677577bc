package com.torvelia.robosuite.api.java.rql.engine;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.RQLRequest;
import com.torvelia.robosuite.api.java.rql.construct.RQLResponse;

import java.util.List;

/**
 * 
 * <p><tt>RQLEngine</tt> represents the object that processes <tt>RQLRequest</tt>s.</p>
 *
 */
public interface RQLEngine {
    
    /**
     * Issues <tt>RQLRequest</tt> <tt>request</tt>.
     *      
     * @param request
     * @param handler
     * @return the responses received for the request
     * @throws RQLException
     */
    public List<RQLResponse> request(RQLRequest request, RQLHandler handler) throws RQLException;


}
