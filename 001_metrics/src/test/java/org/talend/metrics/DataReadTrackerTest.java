/*
 * Tests the shared, static state of DataReadTracker. Reads made before any key is set go to a
 * local counter. Reads made under setCurrentComponent go to per-component counters keyed by
 * ComponentId, and reads made after setExecutionId go to per-execution counters keyed by
 * MetricIdentifier. The sealed set decides which execution counters sendCounter may drop after a
 * successful send. RecordingClient implements ICBPClient so each test can steer send success and
 * the grace-period check. Because the tracker is static, clear() must empty every counter, the
 * sealed set and the current key before each test.
 */
package org.talend.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;

import org.junit.Before;
import org.junit.Test;

public class DataReadTrackerTest {

    /**
     * Records what DataReadTracker hands to its client.
     */
    static class RecordingClient implements ICBPClient {
        /**
         * Each entry is written as executionId/jobId=volume, a space, then the OptionalLong's
         * toString, for example "e1/j1=4 OptionalLong[1]", so asserts can compare whole strings.
         */
        final List<String> sent = new ArrayList<>();
        /**
         * Returned by sendCounter; a test sets it to false to make the send fail, so counters must
         * survive.
         */
        boolean answer = true;
        boolean graceValid = true;
        /**
         * Counts announceServiceShutdown calls; isServiceShutdownInProgress turns true after the
         * first one, which lets a test see whether a second announcement happens.
         */
        int announced;

        @Override
        public boolean sendCounter(String executionId, String jobId, long dataVolume, OptionalLong eventNumber) {
            sent.add(executionId + "/" + jobId + "=" + dataVolume + " " + eventNumber);
            return answer;
        }

        @Override
        public boolean validateGracePeriod() {
            return graceValid;
        }

        @Override
        public boolean isServiceShutdownInProgress() {
            return announced > 0;
        }

        @Override
        public void announceServiceShutdown() {
            announced++;
        }

        @Override
        public CBPAuthResponse authorize(String projectId, String executionId, String certificate, String metricToken,
                Boolean enableEncryption, String authorizationToken, boolean heartbeat, Long gracePeriod) {
            return null;
        }
    }

    private final RecordingClient client = new RecordingClient();

    @Before
    public void clear() {
        for (IMetricIdentifier id : DataReadTracker.getDataCounters().keySet()) {
            DataReadTracker.removeCounter(id);
        }
        // DEFAULT_COMPONENT is removed on its own, besides the keys listed by getDataCounters.
        DataReadTracker.removeCounter(DataReadTracker.DEFAULT_COMPONENT);
        DataReadTracker.SEALED_COUNTERS.clear();
        DataReadTracker.reset();
    }

    /**
     * Returns -1 when no entry exists, so asserts can tell a removed or never-created counter from
     * a zero one.
     */
    private static long counter(IMetricIdentifier id) {
        Long value = DataReadTracker.getDataCounters().get(id);
        return value == null ? -1 : value;
    }

    @Test
    public void readsBeforeAnyKeyAreReclaimedByTheExecution() {
        DataReadTracker.add(500);
        // A negative amount is not counted: the local counter stays at 500 and, with no key set,
        // the map stays empty.
        DataReadTracker.add(-1);
        assertEquals(500, DataReadTracker.getCurrentLocalCounter());
        assertTrue(DataReadTracker.getDataCounters().isEmpty());

        // Passing true moves the 500 held locally into e1/j1 and zeroes the local counter.
        DataReadTracker.setExecutionId("e1", "j1", true);
        assertEquals(0, DataReadTracker.getCurrentLocalCounter());
        DataReadTracker.setCurrentComponent("j1", "tFileInput_1");
        DataReadTracker.add(20);
        // While an execution id is set, the 20 goes to the execution counter (500 + 20 = 520), not
        // to the component set on the line above.
        assertEquals(520, counter(new MetricIdentifier("e1", "j1")));
        assertEquals(-1, counter(new ComponentId("j1", "tFileInput_1")));

        DataReadTracker.reset();
        DataReadTracker.add(8);
        // The 8 cleared here is not moved, so e2/j2 ends up holding only the 3 added after it.
        DataReadTracker.clearLocalCounter();
        DataReadTracker.setExecutionId("e2", "j2", false);
        DataReadTracker.add(3);
        assertEquals(3, counter(new MetricIdentifier("e2", "j2")));
    }

    @Test
    public void componentCountsAreKeptWhileAComponentIsSet() {
        DataReadTracker.setCurrentComponent("j1", "c1");
        DataReadTracker.add(4);
        DataReadTracker.setCurrentComponent("j1", "c2");
        DataReadTracker.add(6);
        // Each add lands on the component set at the time it ran, so c1 keeps 4 and c2 keeps 6,
        // and nothing reaches the local counter.
        assertEquals(4, counter(new ComponentId("j1", "c1")));
        assertEquals(6, counter(new ComponentId("j1", "c2")));
        assertEquals(0, DataReadTracker.getCurrentLocalCounter());
    }

    @Test
    public void onlySealedAndSentExecutionCountersAreDropped() {
        DataReadTracker.setCurrentComponent("j", "c");
        DataReadTracker.add(3);
        DataReadTracker.sealCounter();
        DataReadTracker.reset();
        DataReadTracker.setExecutionId("e1", "j1", false);
        DataReadTracker.add(4);
        DataReadTracker.incrementEventCounter();
        DataReadTracker.sealCounter();
        DataReadTracker.reset();
        DataReadTracker.setExecutionId("e2", "j2", false);
        DataReadTracker.add(5);

        // A failed send leaves the sealed e1/j1 counter at 4.
        client.answer = false;
        DataReadTracker.sendCounter(client);
        assertEquals(4, counter(new MetricIdentifier("e1", "j1")));

        client.answer = true;
        DataReadTracker.sendCounter(client);
        // Every execution counter is sent: e1 carries the one event counted before sealing, while
        // e2 counted none and sends OptionalLong.empty.
        assertTrue(client.sent.contains("e1/j1=4 OptionalLong[1]"));
        assertTrue(client.sent.contains("e2/j2=5 OptionalLong.empty"));
        // After a successful send, only the sealed execution counter is dropped and removed from
        // the sealed set; unsealed e2/j2 keeps 5, and the sealed component j/c keeps 3.
        assertEquals(-1, counter(new MetricIdentifier("e1", "j1")));
        assertEquals(5, counter(new MetricIdentifier("e2", "j2")));
        assertEquals(3, counter(new ComponentId("j", "c")));
        assertFalse(DataReadTracker.getSealedCountersCopy().contains(new MetricIdentifier("e1", "j1")));
    }

    @Test
    public void executionSendTotalsLeaveOutDefaultAndJobLogComponents() {
        DataReadTracker.setCurrentComponent("j1", "tFileInput_1");
        DataReadTracker.add(10);
        DataReadTracker.incrementEventCounter();
        DataReadTracker.setCurrentComponent("j1", "talendJobLog");
        DataReadTracker.add(5);
        DataReadTracker.setCurrentComponent("j1", DataReadTracker.DEFAULT_NAME);
        DataReadTracker.add(7);
        DataReadTracker.setCurrentComponent(DataReadTracker.DEFAULT_NAME, "c1");
        DataReadTracker.add(9);
        DataReadTracker.reset();
        DataReadTracker.setExecutionId("e1", "j1", false);
        DataReadTracker.add(20);
        DataReadTracker.incrementEventCounter();
        DataReadTracker.sealCounter();

        DataReadTracker.sendCounter(client, "e1", "j1");
        // Worked total: the 20 from the execution plus the 10 from tFileInput_1 gives 30. The 5
        // from talendJobLog, the 7 under DEFAULT_NAME and the 9 under a DEFAULT_NAME job are left
        // out. The 2 events are one counted under the component and one under the execution.
        assertEquals("e1/j1=30 OptionalLong[2]", client.sent.get(0));
        assertEquals(-1, counter(new MetricIdentifier("e1", "j1")));
        // With a valid grace period, the send announces no shutdown.
        assertEquals(0, client.announced);

        client.graceValid = false;
        DataReadTracker.sendCounter(client, "e1", "j1");
        DataReadTracker.sendCounter(client, "e1", "j1");
        // Two sends with an invalid grace period still announce only once, since the second
        // already sees a shutdown in progress.
        assertEquals(1, client.announced);
    }
}
