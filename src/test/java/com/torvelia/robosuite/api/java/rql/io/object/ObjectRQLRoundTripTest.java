/*
 * Checks that the object writer and reader carry every construct unchanged. The shared constructs,
 * plus a statistics request and response, are written in order onto one byte stream, read back in
 * the same order, and compared one by one. At the end of the stream the reader gives null. A
 * second test writes an internal response holding a File and expects the reader to refuse it with
 * RQLProtocolException.
 */
package com.torvelia.robosuite.api.java.rql.io.object;

import static com.torvelia.robosuite.api.java.rql.io.RQLConstructs.assertSameConstruct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torvelia.robosuite.api.java.rql.RQLProtocolException;
import com.torvelia.robosuite.api.java.rql.construct.InternalResponse;
import com.torvelia.robosuite.api.java.rql.construct.RQLConstruct;
import com.torvelia.robosuite.api.java.rql.construct.statistics.DataPoint;
import com.torvelia.robosuite.api.java.rql.construct.statistics.ExecutionStatistics;
import com.torvelia.robosuite.api.java.rql.construct.statistics.MinMax;
import com.torvelia.robosuite.api.java.rql.construct.statistics.StatisticsRequest;
import com.torvelia.robosuite.api.java.rql.construct.statistics.StatisticsResponse;
import com.torvelia.robosuite.api.java.rql.io.RQLConstructs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class ObjectRQLRoundTripTest {

    /** All constructs, statistics included, on one stream as a connection carries them. */
    @Test
    void everyConstructReadsBackEqual() throws Exception {
        List<RQLConstruct> sent = RQLConstructs.all(RQLConstructs.allTypesObject("object"));
        // One snapshot serves as the only list entry and as the temporary snapshot. One data point
        // fills the MinMax and all seven single-point arguments, so each check below compares
        // against these two objects.
        ExecutionStatistics snapshot = new ExecutionStatistics(1000L, 5, 1, 0, 2, 0, 0, 1, 3L, 4L, 5L, 6L, 7L, 8L);
        DataPoint point = new DataPoint(17L);
        sent.add(new StatisticsRequest("host", "127.0.0.1", "user", "pw", 1234L));
        sent.add(new StatisticsResponse(RQLConstructs.TIME, Arrays.asList(snapshot), snapshot,
            Arrays.asList(new MinMax(point, point)), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
            Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), point, point, point, point, point, point, point));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectRQLWriter writer = new ObjectRQLWriter(out);
        // A single writer puts all constructs on one stream, so the reader has to find where each
        // one ends.
        for (RQLConstruct construct : sent) {
            writer.write(construct);
        }

        ObjectRQLReader reader = new ObjectRQLReader(new ByteArrayInputStream(out.toByteArray()));
        for (RQLConstruct construct : sent) {
            RQLConstruct read = reader.read();
            // The statistics classes are compared field by field. The request is checked by its
            // four request fields and its timestamp. The response is checked by its date, its
            // snapshots, the queued-robots MinMax and the temporary wait time.
            if (construct instanceof StatisticsRequest) {
                StatisticsRequest e = (StatisticsRequest) construct;
                StatisticsRequest a = (StatisticsRequest) read;
                assertEquals(Arrays.asList(e.getHostName(), e.getIPAddress(), e.getUsername(), e.getPassword(), e.getTimestamp()),
                    Arrays.asList(a.getHostName(), a.getIPAddress(), a.getUsername(), a.getPassword(), a.getTimestamp()));
            } else if (construct instanceof StatisticsResponse) {
                StatisticsResponse a = (StatisticsResponse) read;
                assertEquals(RQLConstructs.TIME, a.getDate());
                assertEquals(Arrays.asList(snapshot), a.getSnapshots());
                assertEquals(snapshot, a.getTempSnapShot());
                // The MinMax list given after the temporary snapshot must come back from
                // getQueuedRobots. Its time must equal the point's time, and both its min and max
                // the point's value.
                MinMax minMax = (MinMax) a.getQueuedRobots().get(0);
                assertEquals(Arrays.asList(point.time, point.value, point.value),
                    Arrays.asList(minMax.getTime(), minMax.getMin().value, minMax.getMax().value));
                assertEquals(point.value, a.getTempWaitTime().value);
            } else {
                assertSameConstruct(construct, read);
            }
        }
        // After the last construct the reader must return null; an extra construct left in the
        // stream fails here.
        assertNull(reader.read());
    }

    /** A class that no RQL message carries (here a File inside an internal response) is not read. */
    @Test
    void aClassNoMessageCarriesIsRefused() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ObjectRQLWriter(out).write(new InternalResponse(new File("x"), RQLConstructs.TIME));
        ObjectRQLReader reader = new ObjectRQLReader(new ByteArrayInputStream(out.toByteArray()));
        assertThrows(RQLProtocolException.class, reader::read);
    }
}
