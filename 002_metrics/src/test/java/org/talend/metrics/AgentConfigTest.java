/*
 * Loads agent settings from inline property text into AgentConfig lists and runs AgentConfigCheck
 * on them. Three forms are covered. cbp1.agent.* gives one base path that gets /auth and /metrics
 * appended. cbp.agent.* without an index gives one agent. cbp.agent.N.* gives one agent per index.
 */
package org.talend.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class AgentConfigTest {

    /**
     * Loads the text through Properties, so each test states its config inline; a key repeated
     * later in the text overrides the earlier value.
     */
    private static List<AgentConfig> agents(String config) throws IOException {
        Properties properties = new Properties();
        properties.load(new StringReader(config));
        return AgentConfig.getAgentList(properties);
    }

    @Test
    public void readsCbp1CbpAndIndexedAgents() throws IOException {
        List<AgentConfig> list = agents("cbp1.agent.proto=http\ncbp1.agent.host=h1\ncbp1.agent.port=81\ncbp1.agent.path=/api/\n");
        assertEquals(1, list.size());
        AgentConfig agent = list.get(0);
        assertTrue(agent.cbp1);
        // The base path "/api/" becomes "/api/auth" and "/api/metrics", with no doubled slash.
        assertEquals("http h1 81 /api/auth", agent.authProto + " " + agent.authHost + " " + agent.authPort + " " + agent.authPath);
        assertEquals("http h1 81 /api/metrics", agent.metricsProto + " " + agent.metricsHost + " " + agent.metricsPort + " " + agent.metricsPath);

        list = agents(AgentSetup.cbp("", "http", "h2", 80) + "cbp.agent.metrics.interval=5\n");
        assertEquals(1, list.size());
        agent = list.get(0);
        assertFalse(agent.cbp1);
        // AgentSetup.cbp writes "/api/auth/" and "/api/metrics/"; the parsed paths come back
        // without the trailing slash.
        assertEquals("h2 /api/auth h2 /api/metrics", agent.authHost + " " + agent.authPath + " " + agent.metricsHost + " " + agent.metricsPath);

        list = agents(AgentSetup.cbp(".0", "http", "plain", 80) + AgentSetup.cbp(".1", "https", "secure", 80));
        assertEquals(2, list.size());
        // The https agent comes first although its index is .1, so list order follows the
        // protocol, not the index.
        assertEquals("secure", list.get(0).authHost);
        assertEquals("plain", list.get(1).authHost);
    }

    @Test
    public void checkRefusesAuthMetricsMismatch() throws IOException {
        AgentConfigCheck.checkAgentConfig(agents(AgentSetup.cbp("", "http", "h", 80)).get(0));
        // A cbp1 agent with neither proto nor port still passes the check.
        AgentConfigCheck.checkAgentConfig(agents("cbp1.agent.host=h\ncbp1.agent.path=/x\n").get(0));
        // Each line overrides one metrics field after AgentSetup.cbp's own value, so auth and
        // metrics disagree on exactly that field.
        String[] mismatches = { "cbp.agent.metrics.host=other", "cbp.agent.metrics.port=81", "cbp.agent.metrics.proto=https",
                "cbp.agent.metrics.path=/api/other" };
        for (String mismatch : mismatches) {
            try {
                AgentConfigCheck.checkAgentConfig(agents(AgentSetup.cbp("", "http", "h", 80) + mismatch).get(0));
                fail(mismatch);
            } catch (RuntimeException e) {
                assertEquals("Auth or metrics configuration mismatch for CBP agent", e.getMessage());
            }
        }
    }
}
