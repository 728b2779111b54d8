/*
 * Shows that with no agent config property, starting with enableCBP true creates no client. With
 * talendagent.enable set and remote false, a client exists without any agent. Its sendData returns
 * normally, and setExecutionIdIfNeed adds no option to the command.
 */
package org.talend.metrics;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CBPClientLocalTest {

    @Test
    public void localModeRunsWithNoAgentOnceTurnedOn() {
        System.clearProperty(Constants.AGENT_CONFIG);
        CBPClient.startListenIfNotStarted(true, true);
        assertNull(CBPClient.getInstanceForCurrentVM());

        System.setProperty("talendagent.enable", "true");
        CBPClient.startListenIfNotStarted(true, false);
        CBPClient client = CBPClient.getInstanceForCurrentVM();
        assertNotNull(client);
        DataReadTracker.setExecutionId("e1", "j1", false);
        DataReadTracker.add(5);
        client.sendData();
        List<String> command = new ArrayList<>();
        CBPClient.setExecutionIdIfNeed(command);
        assertTrue(command.isEmpty());
    }
}
