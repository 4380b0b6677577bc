/*
 * One connection's reader and writer with a single close; the protocol gives the reader to its
 * receiver thread and writes through the writer.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

import com.torvelia.robosuite.api.java.rql.io.RQLReader;
import com.torvelia.robosuite.api.java.rql.io.RQLWriter;

import java.io.IOException;

public interface ReaderWriterPair {
    public RQLReader getReader();

    public RQLWriter getWriter();

    public void close() throws IOException;
}
