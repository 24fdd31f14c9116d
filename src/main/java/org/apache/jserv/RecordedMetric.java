/*
 * A servlet's total time and request count as the monitor last sampled them.
 */
package org.apache.jserv;

public class RecordedMetric {
    public long metricTime;
    public int metricCount;

    public RecordedMetric(long time, int count) {
        metricTime = time;
        metricCount = count;
    }
}
