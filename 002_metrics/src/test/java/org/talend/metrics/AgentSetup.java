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

    /**
     * The cbp form of one agent, index "" or ".N", with paths /api/auth/ and /api/metrics/.
     */
    static String cbp(String index, String proto, String host, int port) {
        String lines = "";
        for (String type : new String[] { "auth", "metrics" }) {
            String prefix = "cbp.agent" + index + "." + type;
            lines += prefix + ".proto=" + proto + "\n" + prefix + ".host=" + host + "\n" + prefix + ".port=" + port + "\n"
                    + prefix + ".path=/api/" + type + "/\n";
        }
        return lines;
    }
}
