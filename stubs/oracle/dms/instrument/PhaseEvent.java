/*
 * Stand-in for the DMS PhaseEvent (see Sensor): times phases and keeps their count, total and
 * longest time. getValue: 1 the total time (Long, ms), 2 the count (Integer), 8 the maximum time
 * (Long, ms).
 */
package oracle.dms.instrument;

public class PhaseEvent extends Sensor {

    protected long time = 0;
    protected int count = 0;
    protected long maximum = 0;

    protected PhaseEvent(String name) {
        super(name);
    }

    public static PhaseEvent create(String name, String description, int options) {
        return new PhaseEvent(name);
    }

    /**
     * The start time in milliseconds, to be handed to stop.
     */
    public long start() {
        return System.currentTimeMillis();
    }

    public synchronized void stop(long start) {
        long elapsed = System.currentTimeMillis() - start;
        count++;
        time += elapsed;
        if (elapsed > maximum)
            maximum = elapsed;
    }

    public synchronized Object getValue(int metric) {
        switch (metric) {
        case 1:
            return new Long(time);
        case 2:
            return new Integer(count);
        case 8:
            return new Long(maximum);
        default:
            return null;
        }
    }

    public String toString() {
        return "time=" + getValue(1) + " count=" + getValue(2) + " maximum=" + getValue(8);
    }
}
