/*
 * With a 2000 ms grace period, a send that goes through renews the contact. Sends that fail start
 * counting the time out of reach. Once that time passes the grace period, the client enters
 * shutdown. After that, even an agent back on the same port receives nothing.
 */
package org.talend.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.StubAgent;

public class CBPClientGracePeriodTest {

    @Test
    public void clientStopsOnceTheAgentIsOutOfReachForLongerThanItsGracePeriod() throws Exception {
        StubAgent agent = new StubAgent(0);
        agent.authorize(2000);
        AgentSetup.configure(AgentSetup.cbp1(agent));
        CBPClient.startListenIfNotStarted(true, true);
        CBPClient client = CBPClient.getInstanceForCurrentVM();
        DataReadTracker.setExecutionId("e1", "j1", false);
        DataReadTracker.add(1);

        // a send that goes through renews the contact
        Thread.sleep(1200);
        client.sendData();
        assertEquals(1, agent.getMetrics().size());
        int port = agent.getPort();
        agent.stop();
        // At about 1200 ms after the last contact, still under 2000, the failed send does not stop
        // the client.
        Thread.sleep(1200);
        client.sendData();
        assertFalse(client.isServiceShutdownInProgress());

        // About 2400 ms since the last contact exceeds the 2000 ms grace period, so this send puts
        // the client into shutdown.
        Thread.sleep(1200);
        client.sendData();
        assertTrue(client.isServiceShutdownInProgress());

        // A new agent on the old port gets no metrics, so the client stays stopped after shutdown.
        StubAgent restarted = new StubAgent(port);
        client.sendData();
        assertTrue(restarted.getMetrics().isEmpty());
        restarted.stop();
    }
}
