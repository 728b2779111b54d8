/*
 * Sets up two indexed agents. The https one is tried first, and the http one grants authorization
 * with a 60000 ms grace period. After startup, a send for execution e1 reaches only the second
 * agent, under /api/metrics/cbp/e1. Metrics therefore go to the agent that answered the auth call.
 */
package org.talend.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.StubAgent;

public class CBPClientFailoverTest {

    @Test
    public void metricsGoToTheAgentThatAuthorized() throws Exception {
        // Port 0 takes a free port; stopping the agent right away leaves a port where nothing
        // listens.
        StubAgent first = new StubAgent(0);
        first.stop();
        StubAgent second = new StubAgent(0);
        second.authorize(60000);
        // https agents are tried first: this one is gone, so it does not authorize.
        AgentSetup.configure(AgentSetup.cbp(".0", "https", "127.0.0.1", first.getPort()),
                AgentSetup.cbp(".1", "http", "127.0.0.1", second.getPort()));
        // The execution id e1 is the one expected in the posted metrics path.
        System.setProperty(Constants.TASK_EXECUTION_ID, "e1");
        CBPClient.startListenIfNotStarted(true, true);

        DataReadTracker.setExecutionId("e1", "j1", false);
        DataReadTracker.add(9);
        CBPClient.getInstanceForCurrentVM().sendData();
        assertEquals(1, second.getMetrics().size());
        assertTrue(second.getMetrics().get(0).startsWith("/api/metrics/cbp/e1 {"));
    }
}
