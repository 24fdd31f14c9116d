/*
 * The start of a JServ process, as the process manager runs it:
 *   java org.apache.jserv.JServ <apache host> <apache port> <group> <jserv port> <index> <file>
 * It reads the properties file, opens the log, creates one servlet manager per zone, publishes
 * the ready status and sets the monitor going with the same file.
 */
package org.apache.jserv;

import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.java.lang.Semaphore;
import org.apache.java.util.Configurations;
import org.apache.java.util.ExtendedProperties;

public class JServ {

    /**
     * Never null; inactive unless log.file is set.
     */
    public static JServLog log = new JServLog();

    /**
     * Zone name to its JServServletManager.
     */
    public static Hashtable servletManagerTable = new Hashtable();

    /**
     * Taken and given back by the request path; the monitor waits on it before Kill.
     */
    public static Semaphore semaphore = new Semaphore();

    public static void main(String[] args) throws IOException {
        String file = args[5];
        Configurations confs = new Configurations(new ExtendedProperties(file));

        String logFile = confs.getString("log.file", null);
        if (logFile != null)
            log.open(logFile);

        StringTokenizer zones = new StringTokenizer(confs.getString("zones", ""), ", ");
        while (zones.hasMoreTokens()) {
            String zone = zones.nextToken();
            servletManagerTable.put(zone, new JServServletManager(zone));
        }

        oracle.dms.instrument.State.create("/jserv/OPM/readyStatus", "status",
                "Ready status of this process.", "READY");

        JServMonitor monitor = new JServMonitor();
        monitor.init(args[0], args[1], args[2], Integer.parseInt(args[3]),
                Integer.parseInt(args[4]), file, semaphore);
        monitor.start();
    }
}
