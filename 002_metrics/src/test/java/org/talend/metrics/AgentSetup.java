package org.talend.metrics;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import stubs.StubAgent;

/**
 * Points the client of this test JVM at an agent config file holding the given lines.
 */
final class AgentSetup {

    static void configure(String... lines) throws IOException {
        Path config = Files.createTempFile("agent", ".properties");
        config.toFile().deleteOnExit();
        Files.write(config, Arrays.asList(lines));
        System.setProperty("talendagent.enable", "true");
        System.setProperty(Constants.AGENT_CONFIG, config.toString());
    }

    static String cbp1(StubAgent agent) {
        return "cbp1.agent.proto=http\ncbp1.agent.host=127.0.0.1\ncbp1.agent.port=" + agent.getPort() + "\ncbp1.agent.path=/api";
    }
}
