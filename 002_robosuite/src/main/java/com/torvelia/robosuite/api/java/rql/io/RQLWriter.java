package com.torvelia.robosuite.api.java.rql.io;

import com.torvelia.robosuite.api.java.rql.RQLException;
import com.torvelia.robosuite.api.java.rql.construct.RQLConstruct;

/**
 * writes an RQL message to an output source, specifying the RQL constructs that it comprises in the
 * form in which they will be passed to {@link RQLReader}'s <code>{@linkplain RQLReader#read()
 * read}</code> method when they are received
 */
public interface RQLWriter {
    /**
     * writes an RQL message to its RQL output source
     *
     * @param qle  an RQL construct
     * @throws RQLException if an error occurs writing the RQL message to the output source
     */
    void write(RQLConstruct qle) throws RQLException;
}
