/*
 * Stand-in for the DMS Sensor (the real DMS jar cannot load here; see README). Written from the
 * monitor's calls alone: every sensor is kept by name, and getValue gives one of its metrics.
 */
package oracle.dms.instrument;

import java.util.Hashtable;

public abstract class Sensor {

    /**
     * Every sensor created, by name; the latest of one name replaces the earlier.
     */
    public static final Hashtable sensors = new Hashtable();

    protected Sensor(String name) {
        sensors.put(name, this);
    }

    public abstract Object getValue(int metric);
}
