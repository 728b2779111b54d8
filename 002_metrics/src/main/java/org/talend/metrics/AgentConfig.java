package org.talend.metrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * data model class, holds agent configurations
 * <ul>
 * <li>cbp1, bool true: For auth/metrics call,
 * use configurations from {@code authProto, authHost, authPort, authPath}</li>
 * <li>cbp1, bool false: For auth and metric calls, use their individual configurations:
 * {@code authProto, authHost, authPort, authPath, metricsProto, metricsHost, metricsPort,
 * metricsPath}</li>
 * </ul>
 */
class AgentConfig {

  /** The agent is a cbp1 agent */
  boolean cbp1 = true;

  /** The base URL for the cbp agent: proto such as http or https */
  String authProto;

  /** The host path of the agent */
  String authHost;

  /** The port of the agent */
  String authPort;

  /** The Path of cbp agent. */
  String authPath;

  /** for cbp2 mode, the base URL for the cbp agent: proto such as http or https */
  String metricsProto;

  /** for cbp2 mode, the agent host */
  String metricsHost;

  /** for cbp2 mode, the port of the agent */
  String metricsPort;

  /** for cbp2 mode, the Path of cbp agent. */
  String metricsPath;

  /**
   * Groups agent keys by index into configs; https agents come first, and order within each
   * protocol group is random.
   */
  static List<AgentConfig> getAgentList(Properties properties) {

    // Matches keys such as "cbp1.agent.host" or "cbp.agent.2.auth.port"; group 3 is the optional
    // index, 5 the auth/metrics type, 6 the field.
    Pattern agentPattern = Pattern
        .compile("^(cbp|cbp1)\\.agent(\\.(\\d+))?(\\.(auth|metrics))?\\.(proto|host|port|path)$");
    Map<Integer, AgentConfig> map = new HashMap<>();
    for (String name : properties.stringPropertyNames()) {
      Matcher m = agentPattern.matcher(name);
      if (m.matches()) {
        String cbpVersion = m.group(1);
        boolean cbp1 = "cbp1".equals(cbpVersion);
        int sortIndex = cbp1 ? 0 : 1;
        String index = m.group(3);

        int agentIndex = 0;

        if (index != null) {
          agentIndex = Integer.parseInt(index) + 1;
        }
        // cbp1 keys land from 0 up and cbp keys from 100 up, e.g. "cbp.agent.3.auth.host" gives 1
        // * 100 + (3 + 1) = 104, and an unindexed cbp1 key gives 0.
        agentIndex = sortIndex * 100 + agentIndex;
        String type = m.group(5);
        String subType = m.group(6);

        String value = properties.getProperty(name);

        AgentConfig agentConfig = map.computeIfAbsent(agentIndex, k -> new AgentConfig());
        if (cbp1) {
          // cbp1 keys carrying an auth or metrics segment are ignored.
          if (type == null) {
            agentConfig.cbp1 = true;
            if ("proto".equals(subType)) {
              agentConfig.authProto = value;
              agentConfig.metricsProto = value;
            } else if ("host".equals(subType)) {
              agentConfig.authHost = value;
              agentConfig.metricsHost = value;
            } else if ("port".equals(subType)) {
              agentConfig.authPort = value;
              agentConfig.metricsPort = value;
            } else if ("path".equals(subType)) {
              // A cbp1 path "/api/" becomes auth "/api/auth" and metrics "/api/metrics".
              value = correctPath(value);
              agentConfig.authPath = value + "/auth";
              agentConfig.metricsPath = value + "/metrics";
            }
          }
        } else if ("auth".equals(type)) {

          // cbp keys switch the entry to separate auth and metrics settings.
          agentConfig.cbp1 = false;

          if ("proto".equals(subType)) {
            agentConfig.authProto = value;
          } else if ("host".equals(subType)) {
            agentConfig.authHost = value;
          } else if ("port".equals(subType)) {
            agentConfig.authPort = value;
          } else if ("path".equals(subType)) {
            value = correctPath(value);
            agentConfig.authPath = value;
          }
        } else if ("metrics".equals(type)) {
          agentConfig.cbp1 = false;

          if ("proto".equals(subType)) {
            agentConfig.metricsProto = value;
          } else if ("host".equals(subType)) {
            agentConfig.metricsHost = value;
          } else if ("port".equals(subType)) {
            agentConfig.metricsPort = value;
          } else if ("path".equals(subType)) {
            value = correctPath(value);
            agentConfig.metricsPath = value;
          }
        }
      }

    }
    List<AgentConfig> list = new ArrayList<>(map.values());
    // Shuffling before a stable sort keeps https agents first while spreading load randomly within
    // each group.
    Collections.shuffle(list); // random order

    list.sort((a, b) -> {
      if (a.authProto.equals(b.authProto)) {
        return 0;
      }

      return "https".equals(a.authProto) ? -1 : 1;
    });
    return list;

  }

  /**
   * Strips only one trailing slash; null passes through unchanged.
   */
  private static String correctPath(String value) {
    if (value != null && value.endsWith("/")) {
      return value.substring(0, value.length() - 1);
    }
    return value;
  }

}
