/*
 * Collects read volumes and event counts per identifier, shared across threads. Each thread
 * carries an inheritable identifier: a MetricIdentifier set by setExecutionId, or a ComponentId
 * set by setCurrentComponent only when no MetricIdentifier is in place; with neither,
 * DEFAULT_COMPONENT stands in. While the identifier is the default, add() puts data in a
 * per-thread local counter, which setExecutionId can later move into the shared map. sealCounter
 * marks the current identifier, and sendCounter reports to an ICBPClient and drops counters only
 * when they were both sent and sealed.
 */
package org.talend.metrics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class DataReadTracker {

    public static final String DEFAULT_NAME = "none";

    /**
     * Marker for a thread with no identifier; any identifier equal to it sends add() data to the
     * thread-local counter instead of the shared map.
     */
    static final IMetricIdentifier DEFAULT_COMPONENT = new ComponentId(DEFAULT_NAME, DEFAULT_NAME);

    private static final Map<IMetricIdentifier, AtomicLong> DATA_COUNTERS = new ConcurrentHashMap<>();

    private static final Map<IMetricIdentifier, AtomicLong> EVENT_COUNTERS = new ConcurrentHashMap<>();

    /**
     * Identifiers whose counters may be removed once a send succeeds.
     */
    static final Set<IMetricIdentifier> SEALED_COUNTERS = ConcurrentHashMap.newKeySet();

    /**
     * Inheritable, so a thread started after this is set begins with its parent's identifier; the
     * local data counter below is a plain ThreadLocal, so each thread starts its own at zero.
     */
    private static final ThreadLocal<IMetricIdentifier> LOCAL_METRIC_IDENTIFIER = new InheritableThreadLocal<>();

    private static final ThreadLocal<AtomicLong> LOCAL_DATA_COUNTER = ThreadLocal.withInitial(() -> new AtomicLong(0));

    private DataReadTracker() {
    }

    /**
     * Set the jobExecutionId for this thread
     *
     * @param executionId
     * @param jobId
     * @param reclaimData if true, the data recorded in local counter will be moved to the counter for the supplied executionId
     */
    public static void setExecutionId(final String executionId, final String jobId, final boolean reclaimData) {
        // set the execution id
        final IMetricIdentifier metricIdentifier = new MetricIdentifier(executionId, jobId);
        // Set before reclaiming so the moved volume lands in the counter of this same identifier.
        LOCAL_METRIC_IDENTIFIER.set(metricIdentifier);
        // the data recorded in the local counter gets transferred to the counter associated to the supplied execution id
        if (reclaimData) {
            // Example: a thread reads 300 bytes before any identifier is set, so its local counter
            // holds 300; setExecutionId("e1", "j1", true) adds 300 to the shared counter for (e1,
            // j1) and removes the local counter, so the next get() yields a fresh zero. With
            // nothing recorded, no shared entry is created.
            final long previousVolume = LOCAL_DATA_COUNTER.get().get();
            if (previousVolume > 0) {
                getCurrentCounterInternal(metricIdentifier).getAndAdd(previousVolume);
                // this is safe and prevent to reassign this content to another execution id
                LOCAL_DATA_COUNTER.remove();
            }
        }
    }

    public static void setCurrentComponent(final String job, final String component) {
        // Once a MetricIdentifier is set, component switches are ignored; otherwise each call
        // replaces any earlier ComponentId.
        final IMetricIdentifier currentId = LOCAL_METRIC_IDENTIFIER.get();
        //if the set for the local thread metricId is not EID+JID and there is a switch of components - JID+CID is set
        if (!(currentId instanceof MetricIdentifier)) {
            LOCAL_METRIC_IDENTIFIER.set(new ComponentId(job, component));
        }
    }

    private static IMetricIdentifier getMetricIdentifier() {
        IMetricIdentifier metricIdentifier = LOCAL_METRIC_IDENTIFIER.get();
        if (metricIdentifier == null) {
            metricIdentifier = DEFAULT_COMPONENT;
        }
        return metricIdentifier;
    }

    private static boolean isDefaultComponentId(final IMetricIdentifier cid) {
        return DEFAULT_COMPONENT.equals(cid);
    }

    /**
     * Clears only this thread's identifier and local counter; the shared maps are left untouched.
     */
    public static void reset() {
        LOCAL_METRIC_IDENTIFIER.remove();
        LOCAL_DATA_COUNTER.remove();
    }

    /**
     * Clears the value recorded in local counter.
     */
    public static void clearLocalCounter() {
        LOCAL_DATA_COUNTER.remove();
    }

    public static void add(final long dataVolume) {
        // Negative volumes are reported on stderr and dropped; zero is accepted.
        if (dataVolume < 0) {
            System.err.println("data volume must be a positive number");
        } else {
            final IMetricIdentifier cid = getMetricIdentifier();
            // we must use the executionId as the counter identifier ONLY after
            // the metric identifier has been set and store the current data in the appropriate counter
            // OR if the call is done by a component
            // otherwise data is stored in the local counter
            if (isDefaultComponentId(cid)) {
                LOCAL_DATA_COUNTER.get().getAndAdd(dataVolume);
            } else {
                // The first add for an identifier creates its shared counter, even when the volume
                // is zero.
                getCurrentCounterInternal(cid).getAndAdd(dataVolume);
            }
        }
    }

    public static void incrementEventCounter() {
        // Unlike add(), events with the default identifier go into the shared map under
        // DEFAULT_COMPONENT rather than a local counter.
        getCurrentEventCounterInternal().incrementAndGet();
    }

    private static AtomicLong getCurrentCounterInternal(final IMetricIdentifier metricIdentifier) {
        return DATA_COUNTERS.computeIfAbsent(metricIdentifier, key -> new AtomicLong(0));
    }

    private static AtomicLong getCurrentEventCounterInternal() {
        return EVENT_COUNTERS.computeIfAbsent(getMetricIdentifier(), key -> new AtomicLong(0));
    }

    static long getCurrentDataCounter() {
        // Reading creates an empty entry for an identifier that has none yet.
        return DATA_COUNTERS.computeIfAbsent(getMetricIdentifier(), key -> new AtomicLong(0)).get();
    }

    static long getCurrentEventCounter() {
        return EVENT_COUNTERS.computeIfAbsent(getMetricIdentifier(), key -> new AtomicLong(0)).get();
    }

    public static long getCurrentLocalCounter() {
        return LOCAL_DATA_COUNTER.get().get();
    }

    public static Map<IMetricIdentifier, Long> getDataCounters() {
        final Map<IMetricIdentifier, Long> result = new HashMap<>();
        // Builds a snapshot; values are read one entry at a time, so adds running at the same
        // moment may or may not be included.
        DATA_COUNTERS.forEach((cid, counter) -> result.put(cid, counter.get()));
        return result;
    }

    public static Set<IMetricIdentifier> getSealedCountersCopy() {
        return new HashSet<>(SEALED_COUNTERS);
    }

    public static void clearSealedCounters(final Set<MetricIdentifier> toRemove) {
        SEALED_COUNTERS.removeAll(toRemove);
    }

    /**
     * The null guard is needed because ConcurrentHashMap.remove rejects a null key.
     */
    static void removeCounter(final IMetricIdentifier cid) {
        if (cid != null) {
            DATA_COUNTERS.remove(cid);
            EVENT_COUNTERS.remove(cid);
        }
    }

    public static void sealCounter() {
        // The default identifier is never sealed, so data for it stays in place.
        if (!isDefaultComponentId(getMetricIdentifier())) {
            SEALED_COUNTERS.add(getMetricIdentifier());
        }
    }

    public static void sendCounter(final ICBPClient client, final String executionId, final String jobId) {
        // Sends the total over every data and event counter, not just the one for executionId and
        // jobId; only that pair's entries are removed afterwards, and only when the send succeeded
        // and the pair was sealed.
        final boolean isSent = client.sendCounter(executionId, jobId, getTotalVolume(), getTotalEventNumber());
        final MetricIdentifier metricId = new MetricIdentifier(executionId, jobId);
        final boolean isSealed = SEALED_COUNTERS.contains(metricId);
        if (isSent && isSealed) {
            DATA_COUNTERS.remove(metricId);
            EVENT_COUNTERS.remove(metricId);
            SEALED_COUNTERS.remove(metricId);
        }
        // When the client reports that the grace period no longer holds and no shutdown has
        // started, one is announced.
        if (!client.isServiceShutdownInProgress() && !client.validateGracePeriod()) {
            client.announceServiceShutdown();
        }
    }

    public static void sendCounter(final ICBPClient client) {
        // Removing entries inside ConcurrentHashMap.forEach does not throw; ComponentId keys are
        // skipped and never sent or removed here, and event counters are sent only for identifiers
        // that also have a data counter.
        DATA_COUNTERS.forEach((cid, counter) -> {
            final boolean isSealed = SEALED_COUNTERS.contains(cid);
            try {
                if (!(cid instanceof ComponentId)) {
                    final MetricIdentifier id = (MetricIdentifier) cid;
                    final AtomicLong eventCounter = EVENT_COUNTERS.get(cid);
                    final OptionalLong optionalCounter;
                    if (eventCounter != null) {
                        optionalCounter = OptionalLong.of(eventCounter.get());
                    } else {
                        // No event counter for this identifier is sent as an empty value rather
                        // than zero.
                        optionalCounter = OptionalLong.empty();
                    }
                    final boolean isSent = client.sendCounter(id.getExecutionId(), id.getJobId(), counter.get(), optionalCounter);
                    if (isSent && isSealed) {
                        DATA_COUNTERS.remove(cid);
                        EVENT_COUNTERS.remove(cid);
                        SEALED_COUNTERS.remove(cid);
                    }
                }
            } catch (ClassCastException ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * MetricIdentifier entries always count; ComponentId entries are skipped when job or component
     * is "none" or the component is "talendJobLog". Example: ComponentId(j, tFileInput)=100,
     * ComponentId(j, talendJobLog)=50 and MetricIdentifier(e, j)=200 give 300.
     */
    private static long getTotalVolume() {
        long sum = 0;
        for (Map.Entry<IMetricIdentifier, AtomicLong> entry : DATA_COUNTERS.entrySet()) {
            try {
                if (entry.getKey() instanceof ComponentId) {
                    final ComponentId componentId = (ComponentId) entry.getKey();
                    if (DEFAULT_NAME.equals(componentId.getJob())) {
                        continue;
                    }
                    if (DEFAULT_NAME.equals(componentId.getComponent())) {
                        continue;
                    }
                    if ("talendJobLog".equals(componentId.getComponent())) {
                        continue;
                    }
                }
                sum += entry.getValue().get();
            } catch (ClassCastException ex) {
                ex.printStackTrace();
            }
        }
        return sum;
    }

    /**
     * Sums every event counter, the default identifier's included; a total of zero is returned as
     * empty rather than as 0.
     */
    private static OptionalLong getTotalEventNumber() {
        long sum = 0;
        for (Map.Entry<IMetricIdentifier, AtomicLong> entry : EVENT_COUNTERS.entrySet()) {
            sum += entry.getValue().get();
        }
        if (sum > 0) {
            return OptionalLong.of(sum);
        } else {
            return OptionalLong.empty();
        }
    }

}
