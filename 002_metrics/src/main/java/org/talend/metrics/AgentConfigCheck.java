/*
 * Checks one parsed agent configuration: a null config or one flagged cbp1 passes unchecked, while
 * any other must have equal host, port and protocol for auth and metrics, and a metrics path
 * derived from the auth path, or a RuntimeException is thrown.
 */
package org.talend.metrics;

class AgentConfigCheck {

  static void checkAgentConfig(AgentConfig agentConfig) {
    if (agentConfig == null) {
      return;
    }

    if (agentConfig.cbp1) {
      return;
    }

    boolean isValid = isSame(agentConfig.authHost, agentConfig.metricsHost)
        && isSame(agentConfig.authPort, agentConfig.metricsPort)
        && isSame(agentConfig.authProto, agentConfig.metricsProto)
        && isValidPathDifference(agentConfig.authPath, agentConfig.metricsPath);

    if (!isValid) {
      throw new RuntimeException("Auth or metrics configuration mismatch for CBP agent");
    }

  }

  private static boolean isValidPathDifference(String authPath, String metricsPath) {
    if (authPath == null || metricsPath == null) {
      return false;
    }
    // Every "/auth" occurrence is replaced, so "/x/auth" expects "/x/metrics".
    String expectedMetricsPath = authPath.replace("/auth", "/metrics");
    return expectedMetricsPath.equals(metricsPath);
  }

  /**
   * Two nulls count as equal; one null does not.
   */
  private static boolean isSame(String source, String target) {
    if (source != null) {
      return source.equals(target);
    } else if (target != null) {
      return false;
    }

    return true;
  }

}
