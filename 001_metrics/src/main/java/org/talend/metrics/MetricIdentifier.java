/*
 * Value key pairing an execution id with a job id, used by DataReadTracker as the shared-counter
 * key once setExecutionId runs, and by sendCounter to report each counter.
 */
package org.talend.metrics;

import java.util.Objects;

public final class MetricIdentifier implements IMetricIdentifier{

    private final String executionId;

    private final String jobId;

    public MetricIdentifier(String executionId, String jobId) {
        this.executionId = executionId;
        this.jobId = jobId;
    }

    public String getExecutionId() {
        return executionId;
    }

    public String getJobId() {
        return jobId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes means it is never equal to a ComponentId; Objects.equals and
        // Objects.hash let either id be null.
        if (o == null || getClass() != o.getClass()) return false;
        MetricIdentifier that = (MetricIdentifier) o;
        return Objects.equals(executionId, that.executionId) && Objects.equals(jobId, that.jobId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(executionId, jobId);
    }

    @Override
    public String toString() {
        return "MetricIdentifier{" +
                "executionId='" + executionId + '\'' +
                ", jobId='" + jobId + '\'' +
                '}';
    }
}
