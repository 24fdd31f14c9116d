/*
 * Three checks that run in this JVM with no child process. JServMonitor.run must report an
 * unreadable properties file on System.err and return. Configurations must give the default for
 * each absent key and read values that have spaces around the '='. JServServletManager.getMetrics
 * must create metrics only when create is not 0, and must then return the same object each time.
 */
package org.apache.jserv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.java.lang.Semaphore;
import org.apache.java.util.Configurations;
import org.apache.java.util.ExtendedProperties;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JServMonitorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unreadableConfigurationIsReportedAndTheThreadEnds() {
        JServMonitor monitor = new JServMonitor();
        monitor.init("localhost", "1", "grp", 8007, 3, "/no/such/jserv.properties", new Semaphore());
        // System.err is swapped for a buffer so the report can be read back; the finally puts it
        // back even if run throws.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            // run is called directly, not through start, so the assertion runs only after run has
            // returned.
            monitor.run();
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString().contains(
                "monitor[8007]: error reading configuration file /no/such/jserv.properties"));
    }

    @Test
    public void absentSettingsGiveTheirDefaults() throws Exception {
        File file = tmp.newFile();
        // Properties.load skips the blanks around '=' and getString trims the rest, so "5" parses
        // cleanly as a long.
        Files.write(file.toPath(), Arrays.asList("monitor.interval = 5", "monitor.waitForSessions=true"));
        Configurations confs = new Configurations(new ExtendedProperties(file.getPath()));
        assertEquals(5L, confs.getLong("monitor.interval", 60L));
        assertEquals(60L, confs.getLong("monitor.elapsedTime", 60L));
        assertTrue(confs.getBoolean("monitor.waitForSessions", false));
        assertFalse(confs.getBoolean("monitor.measureOverhead", false));
        assertNull(confs.getString("monitor.logFile", null));
    }

    @Test
    public void metricsAreMadeOnlyWhenCreateIsAsked() {
        JServServletManager zone = new JServServletManager("a");
        assertNull(zone.getMetrics("x", 0));
        ServletMetrics made = zone.getMetrics("x", 1);
        assertSame(made, zone.getMetrics("x", 0));
        assertSame(made, zone.metrics.get("x"));
    }
}
