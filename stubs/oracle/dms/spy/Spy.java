/*
 * Stand-in for the DMS Spy (see oracle.dms.instrument.Sensor): dumps every sensor to a file.
 */
package oracle.dms.spy;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import oracle.dms.instrument.Sensor;

public class Spy {

    /**
     * Writes one line per sensor, its name and current values; the two flags are taken and not
     * used.
     */
    public static void dump(String file, boolean flag1, boolean flag2) {
        try {
            PrintWriter out = new PrintWriter(new FileWriter(file));
            Enumeration names = Sensor.sensors.keys();
            while (names.hasMoreElements()) {
                String name = (String)names.nextElement();
                out.println(name + " " + Sensor.sensors.get(name));
            }
            out.close();
        } catch (IOException e) {
            System.err.println("Spy: cannot dump to " + file + ": " + e);
        }
    }
}
