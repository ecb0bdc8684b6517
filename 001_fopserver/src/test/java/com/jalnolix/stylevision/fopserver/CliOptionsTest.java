/*
 * Checks command-line parsing in CliOptions and the expansion of port ranges by IntRanges. A
 * single CliOptions instance is reused across init calls, so each call must fully replace the
 * options set by the one before.
 */
package com.jalnolix.stylevision.fopserver;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CliOptionsTest
{
    @Test
    public void defaultsAndOptionValues()
    {
        CliOptions o = new CliOptions();
        o.init(new String[0]);
        assertEquals(new File(System.getProperty("java.io.tmpdir"), "JalnolixFopServer.pid").getPath(), o.getPidLocation());
        assertEquals(0, o.getVerbose());
        // A bare --verbose counts as level 1, while a number after it sets the level directly.
        o.init(new String[] { "--verbose", "--port", "80" });
        assertEquals(1, o.getVerbose());
        assertEquals("80", o.getPortRanges());
        // A --pid with no value after it is expected to leave no pid location at all.
        o.init(new String[] { "--verbose", "3", "--pid" });
        assertEquals(3, o.getVerbose());
        assertNull(o.getPidLocation());
    }

    @Test
    public void portRangesListEachPort()
    {
        List<Integer> ports = new ArrayList<>();
        // 9090-9092 expands to three ports in order, then the lone 9095 follows.
        new IntRanges("9090-9092,9095").forEach(ports::add);
        assertEquals(List.of(9090, 9091, 9092, 9095), ports);
    }
}
