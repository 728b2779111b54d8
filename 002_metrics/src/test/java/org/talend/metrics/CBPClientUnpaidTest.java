/*
 * Until StubAgent.authorize is called, the agent answers auth calls with 401. Starting with
 * enableCBP true then fails with "fail to connect to CBP agent server" and leaves no client.
 * Starting with false creates a client whose sendData posts nothing. The client's authorize
 * returns UNAUTHORIZED on 401. Once the agent grants access, it returns AUTHORIZED with the
 * execution id, a token and the 1500 ms grace period. After the agent stops, it returns
 * UNREACHABLE.
 */
package org.talend.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.talend.metrics.CBPAuthResponse.CBPAuthStatus;

import stubs.StubAgent;

public class CBPClientUnpaidTest {

    /**
     * Only the execution id is given; every other argument is null or false, and the call is
     * deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    private static CBPAuthResponse authorize(CBPClient client) {
        return client.authorize(null, "e1", null, null, null, null, false, null);
    }

    @Test
    public void unpaidAgentStopsTheSetupAndAuthorizeFollowsItsAnswers() throws Exception {
        StubAgent agent = new StubAgent(0);
        AgentSetup.configure(AgentSetup.cbp1(agent));
        try {
            CBPClient.startListenIfNotStarted(true, true);
            fail();
        } catch (RuntimeException e) {
            assertEquals("fail to connect to CBP agent server", e.getMessage());
        }
        assertNull(CBPClient.getInstanceForCurrentVM());

        // With enableCBP false, the same refusal no longer throws, and a client is kept.
        CBPClient.startListenIfNotStarted(false, true);
        CBPClient client = CBPClient.getInstanceForCurrentVM();
        DataReadTracker.setExecutionId("e1", "j1", false);
        DataReadTracker.add(5);
        client.sendData();
        // Unauthorized, the client posts no metrics.
        assertTrue(agent.getMetrics().isEmpty());

        assertEquals(CBPAuthStatus.UNAUTHORIZED, authorize(client).isAuthorized());
        agent.authorize(1500);
        CBPAuthResponse response = authorize(client);
        assertEquals(CBPAuthStatus.AUTHORIZED, response.isAuthorized());
        assertEquals("e1", response.getExecutionId());
        assertNotNull(response.getAuthorizationToken());
        assertEquals(Long.valueOf(1500), response.getGracePeriod());
        agent.stop();
        // Once the agent is gone, the answer is UNREACHABLE rather than UNAUTHORIZED.
        assertEquals(CBPAuthStatus.UNREACHABLE, authorize(client).isAuthorized());
    }
}
