/*
 * Immutable result of an authorization call, returned by ICBPClient.authorize: a status plus
 * execution id, authorization token, metrics certificate and grace period, all set once in the
 * constructor.
 */
package org.talend.metrics;

public class CBPAuthResponse {

    public enum CBPAuthStatus {
        AUTHORIZED,
        UNAUTHORIZED,
        UNREACHABLE,
        ERROR
    }

    /**
     * One of four states, though its getter is named isAuthorized().
     */
    private final CBPAuthStatus status;
    private final String executionId;
    private final String authorizationToken;
    private final String metricsCertificate;
    /**
     * Boxed, so it may be null where no grace period was supplied.
     */
    private final Long gracePeriod;

    public CBPAuthResponse(CBPAuthStatus status, String executionId, String authorizationToken, String metricsCertificate, Long gracePeriod) {
        this.status = status;
        this.executionId = executionId;
        this.authorizationToken = authorizationToken;
        this.metricsCertificate = metricsCertificate;
        this.gracePeriod = gracePeriod;
    }

    public CBPAuthStatus isAuthorized() {
        return status;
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
