/*
 * Stand-in for the DMS State (see Sensor): a named current value.
 */
package oracle.dms.instrument;

public class State extends Sensor {

    protected Object value;

    protected State(String name, Object value) {
        super(name);
        this.value = value;
    }

    public static State create(String name, String units, String description, Object value) {
        return new State(name, value);
    }

    /**
     * Sets the value of the state created under this name.
     */
    public static void update(String name, Object value) {
        ((State)sensors.get(name)).update(value);
    }

    public synchronized void update(Object value) {
        this.value = value;
    }

    public synchronized Object getValue(int metric) {
        return value;
    }

    public String toString() {
        return "value=" + getValue(0);
    }
}
