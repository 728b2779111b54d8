/*
 * Counts 7 bytes under execution e1, then calls announceServiceShutdown directly. The test checks
 * that this one call posts the counted bytes to the agent.
 */
package org.talend.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.StubAgent;

public class CBPClientStopTest {

    @Test
    public void stoppingSendsWhatWasCountedSinceTheLastInterval() throws Exception {
        StubAgent agent = new StubAgent(0);
        agent.authorize(60000);
        AgentSetup.configure(AgentSetup.cbp1(agent));
        CBPClient.startListenIfNotStarted(true, true);
        DataReadTracker.setExecutionId("e1", "j1", false);
        DataReadTracker.add(7);
        Thread.sleep(200);

        // the same stop as the shutdown hook's
        CBPClient.getInstanceForCurrentVM().announceServiceShutdown();
        // Exactly one post arrived, so within the 200 ms no other send reached the agent before
        // shutdown.
        assertEquals(1, agent.getMetrics().size());
        assertTrue(agent.getMetrics().get(0).contains("{ \"name\" : \"inputBytes\", \"volume\" : 7}"));
        agent.stop();
    }
}
