package org.talend.metrics;

/**
 * Immutable result of ICBPClient.authorize. Values are stored as given, with no null checks.
 */
public class CBPAuthResponse {

    public enum CBPAuthStatus {
        AUTHORIZED,
        UNAUTHORIZED,
        UNREACHABLE,
        ERROR
    }

    /**
     * Holds a four-state status rather than a boolean, despite the name. Its getter is
     * isAuthorized().
     */
    private final CBPAuthStatus isAuthorized;
    private final String executionId;
    private final String authorizationToken;
    private final String metricsCertificate;
    /**
     * Boxed, so it may be null.
     */
    private final Long gracePeriod;

    public CBPAuthResponse(CBPAuthStatus isAuthorized, String executionId, String authorizationToken, String metricsCertificate, Long gracePeriod) {
        this.isAuthorized = isAuthorized;
        this.executionId = executionId;
        this.authorizationToken = authorizationToken;
        this.metricsCertificate = metricsCertificate;
        this.gracePeriod = gracePeriod;
    }

    public CBPAuthStatus isAuthorized() {
        return isAuthorized;
    }

    public String getExecutionId() {
        return executionId;
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public String getMetricsCertificate() {
        return metricsCertificate;
    }

    public Long getGracePeriod() {
        return gracePeriod;
    }
}
