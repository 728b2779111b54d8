/*
 * Client for sending counters and managing shutdown; DataReadTracker uses sendCounter's result to
 * decide whether sealed counters may be dropped, then checks validateGracePeriod.
 */
package org.talend.metrics;

import java.util.OptionalLong;

public interface ICBPClient {

    boolean sendCounter(String executionId, String jobId, long dataVolume, OptionalLong eventNumber);

    boolean validateGracePeriod();

    boolean isServiceShutdownInProgress();

    void announceServiceShutdown();

    @Deprecated
    CBPAuthResponse authorize(String projectId, String executionId, String certificate, String metricToken,
            Boolean enableEncryption, String authorizationToken, boolean heartbeat, Long gracePeriod);

}
