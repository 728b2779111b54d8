package org.talend.metrics;

/**
 * MetricIdentifier acts as counters container (for the purpose of data/event read tracking).
 * DATA_COUNTERS and EVENT_COUNTERS in DataReadTracker are using MetricIdentifier implementations (MetricIdentifier/ComponentId)
 * depending on the mode in which job is started.
 */
public interface IMetricIdentifier {
}
