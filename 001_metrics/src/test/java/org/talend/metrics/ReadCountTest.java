/*
 * Tests the read counters that feed DataReadTracker. File and NIO reads count only for paths
 * outside a filtered set, and only positive sizes. Network reads count their size, and SAP RFC
 * text counts its UTF-8 byte length. With no key set, every counted amount piles up in the local
 * counter, which clear() resets before each test.
 */
package org.talend.metrics;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

/**
 * With no key set on the thread, every counted read lands in its local counter.
 */
public class ReadCountTest {

    @Before
    public void clear() {
        DataReadTracker.reset();
    }

    @Test
    public void fileReadsFromDataFilesAreCountedOthersIgnored() {
        FileReadIOCount.add("/data/in.csv", 10);
        NIOFileReadIOCount.add("/data/in.csv", 5L);
        // An empty path is counted like a data file, giving 10 + 5 + 1 = 16.
        FileReadIOCount.add("", 1);
        assertEquals(16, DataReadTracker.getCurrentLocalCounter());

        // Jar, class, /proc, /sys and JDK tzdb.dat paths are skipped, as are null paths and zero
        // or negative sizes, so the total stays 16.
        String[] ignored = { "/opt/lib/a.jar", "/app/Main.class", "/proc/stat", "/sys/devices/system/cpu/online",
                "C:\\jdk\\lib\\tzdb.dat", null };
        for (String path : ignored) {
            FileReadIOCount.add(path, 7);
            NIOFileReadIOCount.add(path, 7L);
        }
        FileReadIOCount.add("/data/in.csv", 0);
        NIOFileReadIOCount.add("/data/in.csv", -3L);
        assertEquals(16, DataReadTracker.getCurrentLocalCounter());
    }

    @Test
    public void networkReadsAreCounted() {
        NetworkReadIOCount.add(3);
        NetworkReadIOCount.add(4L);
        NetworkReadIOCount.add(0);
        assertEquals(7, DataReadTracker.getCurrentLocalCounter());
    }

    @Test
    public void sapRfcReadsCountUtf8Bytes() {
        SAPRFCReadCount.add("a\u00e9\u20ac");
        assertEquals(6, DataReadTracker.getCurrentLocalCounter());
        SAPRFCReadCount.add("a\u00e9\u20ac".toCharArray());
        SAPRFCReadCount.add((String) null);
        SAPRFCReadCount.add("");
        SAPRFCReadCount.add((char[]) null);
        SAPRFCReadCount.add(new char[0]);
        assertEquals(12, DataReadTracker.getCurrentLocalCounter());
    }

    @Test
    public void suffixDemoPrintsTrueTwice() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture the printout and restored in finally, so later tests
        // print normally even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            StringUtils.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("true" + System.lineSeparator() + "true" + System.lineSeparator(), printed.toString());
    }
}
