/*
 * Names of the system properties, environment variable and config-file keys that locate and
 * configure the CBP agent.
 */
package org.talend.metrics;

class Constants {
    static String AGENT_CONFIG = "cbp.agent.config";
    static String AGENT_CONFIG_ENV = "CBP_AGENT_CONFIG";
    static String AUTH_PROTO = "cbp.agent.auth.proto";
    static String AUTH_HOST = "cbp.agent.auth.host";
    static String AUTH_PORT = "cbp.agent.auth.port";
    static String AUTH_PATH = "cbp.agent.auth.path";
    static String METRICS_PROTO = "cbp.agent.metrics.proto";
    static String METRICS_HOST = "cbp.agent.metrics.host";
    static String METRICS_PORT = "cbp.agent.metrics.port";
    static String METRICS_PATH = "cbp.agent.metrics.path";
    /**
     * Read in seconds; CBPClient multiplies it by 1000.
     */
    static String SEND_METRICS_INTERVAL = "cbp.agent.metrics.interval";
    /**
     * Also passed to launched commands as a -D option.
     */
    static String TASK_EXECUTION_ID = "tmc.task.execution.id";
}
