/*
 * Passes network read sizes straight to DataReadTracker, with no path filter or positive-size
 * check.
 */
package org.talend.metrics;

public final class NetworkReadIOCount {

    private NetworkReadIOCount() { }

    public static void add(int val) {
        DataReadTracker.add(val);
    }

    public static void add(long val) {
        DataReadTracker.add(val);
    }
}
