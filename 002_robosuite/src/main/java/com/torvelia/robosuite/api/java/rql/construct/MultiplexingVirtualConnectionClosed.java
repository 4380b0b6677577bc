/*
 * A dated RQL response that signals a multiplexed virtual connection has closed.
 */
package com.torvelia.robosuite.api.java.rql.construct;

import java.util.Date;

public class MultiplexingVirtualConnectionClosed extends RQLResponse {

    private static final long serialVersionUID = 4944166115739856757L;

    public MultiplexingVirtualConnectionClosed(Date date) {
        super(date);
    }
}
