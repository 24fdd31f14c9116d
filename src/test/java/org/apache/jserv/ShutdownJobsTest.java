/*
 * Runs the monitor end to end. Each test writes a properties file and may start the ProcessManager
 * HTTP server. It then starts ChildProgram, and both JVMs append their output to one file that the
 * test reads back. The "cmd=" lines the server prints show what the monitor sent. Most tests
 * expect exactly a Stop, then a Kill, and exit code 0.
 */
package org.apache.jserv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job runs as a user runs it: the process manager's stand-in and the program in child JVMs,
 * both printing into one file, in the order they print.
 */
public class ShutdownJobsTest {

    /**
     * Only the prefix of Stop is fixed, because the monitor appends a time in seconds; Kill must
     * match in full. Group, port and index are the values run passes.
     */
    static final String STOP = "cmd=Stop&modName=JServ&grpName=grp&port=8007&time=";
    static final String KILL = "cmd=Kill&modName=JServ&grpName=grp&port=8007&index=3";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by run from the child's exit value, for the assertions that follow it.
     */
    int exitCode;

    @Test
    public void elapsedTimeStopsAfterItsSecondsAndKills() throws Exception {
        long start = System.currentTimeMillis() / 1000;
        List<String> out = run("none", true, "monitor.elapsedTime=2", "monitor.quiescentTimeout=100");
        assertStopThenKill(out);
        // Example: started at second 1000, the Stop is sent no earlier than 1002, so time must be
        // at least 1102 (2 elapsed plus 100 quiescentTimeout), and at most the current second plus
        // 100.
        long time = Long.parseLong(commands(out).get(0).substring(STOP.length()));
        assertTrue(time >= start + 2 + 100);
        assertTrue(time <= System.currentTimeMillis() / 1000 + 100);
    }

    @Test
    public void maximumHeapStopsAndKills() throws Exception {
        // A maximumHeap of 1 is expected to be passed at the first check.
        assertStopThenKill(run("none", true, "monitor.maximumHeap=1"));
    }

    @Test
    public void userEventStopsAndKills() throws Exception {
        assertStopThenKill(run("event", true));
    }

    @Test
    public void failedStopExitsAtOnceWithoutDrainOrKill() throws Exception {
        File log = new File(tmp.getRoot(), "log");
        // No server listens at the port, so the Stop fails. The child must still exit with 0
        // before its drain part prints "released": nothing waited for the held request, and no
        // Kill went out.
        List<String> out = run("drain", false, "zones=a", "log.file=" + log);
        assertEquals(0, exitCode);
        assertFalse(out.contains("released"));
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("Stop exception"));
        assertFalse(text.contains("cmd=Kill"));
    }

    @Test
    public void measureOverheadDumpsBeforeShutdown() throws Exception {
        File dump = new File(tmp.getRoot(), "dump");
        assertStopThenKill(run("none", true, "monitor.maximumHeap=1",
                "monitor.measureOverhead=true", "monitor.logFile=" + dump));
        // The dump goes to monitor.logFile and must include the overhead sensor.
        assertTrue(new String(Files.readAllBytes(dump.toPath())).contains("/jserv/OPM/Monitor/overhead"));
    }

    @Test
    public void logFileHoldsTheMonitorsDebugLines() throws Exception {
        File log = new File(tmp.getRoot(), "log");
        assertStopThenKill(run("none", true, "monitor.maximumHeap=1", "log.file=" + log));
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("<debug> monitor[8007]: threshold maximumHeap(type = 3) is defined as 1"));
        assertTrue(text.contains("check maximumHeap: "));
        assertTrue(text.contains("send: http://localhost:"));
        assertTrue(text.contains("]: terminate"));
    }

    @Test
    public void requestsProcessedSumsAllServletsOfAllZones() throws Exception {
        // Zone a gets two requests and zone b one, so the threshold of 3 is reached only if counts
        // are summed across servlets and zones.
        assertStopThenKill(run("requests", true, "zones=a,b", "monitor.requestsProcessed=3"));
    }

    @Test
    public void averageResponseTimeMeasuresOnlyThePassSinceTheLast() throws Exception {
        // The 1500 ms pause, with interval 1, splits the requests into passes. The later pass
        // holds only the 1100 ms request and averages 1100 ms; all eleven requests together would
        // average about 100 ms.
        assertStopThenKill(run("timed", true, "zones=a", "monitor.averageResponseTime=1"));
    }

    @Test
    public void maximumResponseTimeStopsAndKills() throws Exception {
        assertStopThenKill(run("timed", true, "zones=a", "monitor.maximumResponseTime=1"));
    }

    @Test
    public void killWaitsForRequestsAndSessions() throws Exception {
        List<String> out = run("drain", true, "zones=a", "monitor.waitForSessions=true");
        assertStopThenKill(out);
        // "released" is printed only after the drain part has given back both its request slot and
        // its session. It must therefore fall between the Stop and the Kill.
        assertTrue(out.indexOf("released") > out.indexOf(commands(out).get(0)));
        assertTrue(out.indexOf("released") < out.indexOf(KILL));
    }

    /**
     * Starts the stand-in (when manager is set) and the program with the given settings, playing
     * the given part of the engine; returns the lines both printed once the program has exited.
     */
    List<String> run(String part, boolean manager, String... settings) throws Exception {
        // Binding port 0 and closing the socket gives a port number that both processes are then
        // told to use.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File out = tmp.newFile();
        File conf = tmp.newFile();
        List<String> lines = new ArrayList<String>();
        // Put first, so a later setting of the same key would win, because Properties keeps the
        // last value.
        lines.add("monitor.interval=1");
        for (String setting : settings)
            lines.add(setting);
        Files.write(conf.toPath(), lines);

        Process stand = null;
        if (manager) {
            stand = java(out, "oprocmgr.ProcessManager", "" + port);
            // Polls every 100 ms, about ten seconds in all, until the server accepts a connection;
            // after that the last failure is thrown.
            for (int i = 0; ; i++) {
                try (Socket socket = new Socket("localhost", port)) {
                    break;
                } catch (IOException e) {
                    if (i > 100)
                        throw e;
                    Thread.sleep(100);
                }
            }
        }
        // The part comes first; ChildProgram strips it and passes the other six arguments to
        // JServ.main in its order.
        Process child = java(out, "org.apache.jserv.ChildProgram", part, "localhost", "" + port,
                "grp", "8007", "3", conf.getPath());
        try {
            assertTrue("the program did not exit", child.waitFor(30, TimeUnit.SECONDS));
            exitCode = child.exitValue();
        } finally {
            // Also stops a child that timed out. The server is killed and awaited so that its
            // output is complete before the file is read.
            child.destroyForcibly();
            if (stand != null)
                stand.destroyForcibly().waitFor();
        }
        return Files.readAllLines(out.toPath());
    }

    Process java(File out, String... args) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-cp");
        // Relative paths, so the test must run from the project root.
        command.add("target/classes" + File.pathSeparator + "target/test-classes");
        for (String arg : args)
            command.add(arg);
        // appendTo lets both JVMs write into the same file without truncating it; stderr is merged
        // in.
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(out)).start();
    }

    static List<String> commands(List<String> out) {
        List<String> commands = new ArrayList<String>();
        for (String line : out)
            if (line.startsWith("cmd="))
                commands.add(line);
        return commands;
    }

    void assertStopThenKill(List<String> out) {
        List<String> commands = commands(out);
        // Exactly two commands are allowed; the full output is the failure message.
        assertEquals(out.toString(), 2, commands.size());
        assertTrue(commands.get(0).startsWith(STOP));
        assertEquals(KILL, commands.get(1));
        assertEquals(0, exitCode);
    }
}
