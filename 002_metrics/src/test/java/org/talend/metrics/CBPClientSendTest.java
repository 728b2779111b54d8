/*
 * Runs a cbp1 agent that authorizes with a 60000 ms grace period and a metrics interval of 1. The
 * test checks that counters from a data-file read are posted under the parent's execution id. It
 * also checks that the periodic sender posts on its own, and that sendBDData posts a given volume.
 * Finally, setExecutionIdIfNeed passes the id on as a -D option.
 */
package org.talend.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

import stubs.StubAgent;

public class CBPClientSendTest {

    /**
     * Returns true when any kept call, path plus body, contains the text.
     */
    private static boolean kept(StubAgent agent, String text) {
        for (String call : agent.getMetrics()) {
            if (call.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void countersReachTheAgentUnderTheParentsExecutionId() throws Exception {
        StubAgent agent = new StubAgent(0);
        agent.authorize(60000);
        AgentSetup.configure(AgentSetup.cbp1(agent), "cbp.agent.metrics.interval=1");
        System.setProperty(Constants.TASK_EXECUTION_ID, "parent-exec");
        CBPClient.startListenIfNotStarted(true, true);
        CBPClient client = CBPClient.getInstanceForCurrentVM();

        DataReadTracker.setExecutionId("parent-exec", "job", false);
        // The 11 bytes read from a data path and the two events become inputBytes 11 and
        // eventCount 2 in the body.
        FileReadIOCount.add("/data/in.csv", 11);
        DataReadTracker.incrementEventCounter();
        DataReadTracker.incrementEventCounter();
        client.sendData();
        // The expected jobExecutionId is the name-based UUID of the runtime MXBean's name,
        // computed here the same way for comparison.
        String pid = UUID.nameUUIDFromBytes(ManagementFactory.getRuntimeMXBean().getName().getBytes(StandardCharsets.UTF_8)).toString();
        assertTrue(kept(agent, "/api/metrics/cbp/parent-exec { \"type\" : \"cbp\", \"typeVersion\" : \"1\", \"executionId\" : \"parent-exec\""));
        assertTrue(kept(agent, "\"jobExecutionId\" : \"" + pid + "\""));
        assertTrue(kept(agent, "{ \"name\" : \"inputBytes\", \"volume\" : 11},{ \"name\" : \"eventCount\", \"volume\" : 2}"));

        int sent = agent.getMetrics().size();
        // Polls up to 100 times at 50 ms, about 5 s, for a post the test did not make itself.
        for (int i = 0; i < 100 && agent.getMetrics().size() == sent; i++) {
            Thread.sleep(50);
        }
        assertTrue("the periodic sender posts by itself", agent.getMetrics().size() > sent);

        client.sendBDData(42L);
        // The body holds a single inputBytes entry of 42, with no eventCount.
        assertTrue(kept(agent, "[{ \"name\" : \"inputBytes\", \"volume\" : 42}]"));

        List<String> command = new ArrayList<>();
        CBPClient.setExecutionIdIfNeed(command);
        assertEquals(Collections.singletonList("-Dtmc.task.execution.id=parent-exec"), command);
    }
}
