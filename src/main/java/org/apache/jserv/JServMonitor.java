/*
 * Watches a JServ process on a timer and, once any configured threshold is crossed, asks the
 * Apache process manager to stop and then kill it before the JVM exits. init stores the identity
 * and connection settings in static fields, and it must run before the thread starts. run reads
 * the configuration, builds a linked list of thresholds, each with its own DMS state, and then
 * loops: it sleeps, clears the cached servlet figures and evaluates every threshold. The request
 * and response checks share one lazy collection of servlet metrics per pass. setEvent raises the
 * flag that the always-present userEvent threshold tests.
 */
package org.apache.jserv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.dms.instrument.PhaseEvent;
import oracle.dms.instrument.Sensor;
import oracle.dms.spy.Spy;

import org.apache.java.util.Configurations;
import org.apache.java.util.ExtendedProperties;

/**
 * All state is static, so every instance shares one configuration, one threshold list and one set
 * of counters, and init on any instance overwrites them.
 */
public class JServMonitor extends Thread implements JServLogChannels {
    /**
     * Threshold type codes index activeThresholds and pick the branch in checkThreshold.
     */
    public static final int RequestsProcessed = 0;
    public static final int AverageResponse   = 1;
    public static final int MaximumResponse   = 2;
    public static final int MaximumHeap       = 3;
    public static final int ElapsedTime       = 4;
    public static final int UserEvent         = 5;

    /**
     * Sizes activeThresholds, so it must stay one larger than the highest type code.
     */
    public static final int ThresholdNum      = 6;

    /**
     * Default pass interval in seconds, used when monitor.interval is missing or not positive.
     */
    public static final long Interval         = 60L;     /* seconds */
    public static final long DefaultTimeout   = 60L;     /* seconds */
    /**
     * Default quiescent timeout when monitor.waitForSessions is true; otherwise DefaultTimeout
     * applies.
     */
    public static final long SessionTimeout   = 10000000L;  /* seconds */

    protected static String apacheHost        = null;
    protected static String apachePort        = null;
    protected static String groupName         = null;
    protected static String confFile          = null;

    /**
     * shutdown polls getActive on this until it reports no active requests.
     */
    protected static org.apache.java.lang.Semaphore semaphore = null;

    /**
     * Used both as the id in every log prefix and as the port parameter of the Stop and Kill
     * commands.
     */
    protected static int  jservPort;

    protected static int  jservIndex;

    protected static Configurations confs     = null;
    /**
     * Head of a singly linked list; addThreshold pushes onto the front, so the threshold added
     * last is checked first each pass.
     */
    protected static Threshold thresholdList  = null;

    /**
     * getServletsStats reads these flags to skip metrics that no active threshold needs.
     */
    protected static boolean[] activeThresholds = new boolean[ThresholdNum];

    /**
     * Holds seconds while run reads it and milliseconds after the conversion, e.g. 60 becomes
     * 60000.
     */
    protected static long interval;
    /**
     * Seconds added to the current epoch second to form the time parameter of the Stop command.
     */
    protected static long quiescentTimeout;
    protected static long stopTime;
    protected static long startTime;
    protected static boolean waitForSessions  = false;

    /**
     * Per-pass aggregates, zeroed by clearServletStats and filled by getServletsStats.
     */
    protected static long requestsProcessed;
    protected static long averageResponse;
    protected static long maximumResponse;

    /**
     * True once getServletsStats has collected this pass, so later checks in the same pass reuse
     * the figures.
     */
    protected static boolean cachedServletStats = false;
    /**
     * Stays 0 until setEvent sets it to 1, which makes the userEvent threshold fire.
     */
    protected static volatile int userEvent   = 0;

    protected static Runtime runtime;
    /**
     * Per-servlet previous samples keyed "manager:servlet"; created only when the averageResponse
     * threshold is active.
     */
    protected static Hashtable recordedMetrics;

    /* fully qualified: Thread.State would otherwise hide the DMS State */
    protected static PhaseEvent loopPhase     = null;
    /**
     * Each of these is created only when its matching threshold is configured, so updates to them
     * are null-guarded.
     */
    protected static oracle.dms.instrument.State userEventState     = null;
    protected static oracle.dms.instrument.State elapsedTimeState   = null;
    protected static oracle.dms.instrument.State maximumResponseState = null;
    protected static oracle.dms.instrument.State averageResponseState = null;
    protected static oracle.dms.instrument.State requestsProcessedState = null;

    public JServMonitor() {
    }

    /**
     * Copies the arguments into the shared static fields; run depends on confFile, jservPort,
     * semaphore and the Apache host, port and group set here.
     */
    public void init(String host, String port, String group, int id, int index, String file,
            org.apache.java.lang.Semaphore sem) {
        apacheHost = host;
        apachePort = port;
        groupName = group;
        jservPort = id;
        jservIndex = index;
        confFile = file;
        semaphore = sem;
    
        if (JServ.log.active) 
            JServ.log.log("debug", "monitor: apache host = " + apacheHost + 
                    ", apache port = " + apachePort + 
                    "\n\tgroup = " + groupName + ", jserv port = [" + jservPort + 
                    "], index = " + jservIndex + "\n\tfile = " + confFile);
    }

    /**
     * Configures thresholds once and then polls them forever; it only leaves by returning on a
     * configuration error or through shutdown, which exits the JVM.
     */
    public void run() {

        Threshold thr = null;
	long quiescentDefault = 0L;
	String logFile = null;
	long localTime = 0L;

	runtime = Runtime.getRuntime();

        /* read monitor configuration file */
	try {
	    // If the file cannot be read, the thread returns and no threshold is ever checked.
	    confs = new Configurations(new ExtendedProperties(confFile));
	}
	catch (IOException e) {
	    System.err.println("monitor[" + jservPort + 
                               "]: error reading configuration file " + confFile + ": " + e);
            if (JServ.log.active)
                JServ.log.log("jservException", "monitor[" + jservPort + 
                        "]: error reading configuration file: " + e);
	    return;
	}

        /* timer interval */
        interval = confs.getLong("monitor.interval", Interval);
        // A zero or negative setting would make the loop spin without sleeping, so it falls back
        // to the default.
        if (interval <= 0)
            interval = Interval;

        if (JServ.log.active)
            JServ.log.log("debug", "monitor[" + jservPort + "]: interval is " + interval);

        /* convert to milliseconds */
        interval *= 1000L;

        /* maximum time to wait for active sessions to complete */
	waitForSessions = confs.getBoolean("monitor.waitForSessions", false);
	// waitForSessions also changes shutdown, which then waits for active sessions to end as well
	// as active requests.
	quiescentDefault = waitForSessions ? SessionTimeout : DefaultTimeout;

	if (JServ.log.active)
	    JServ.log.log("debug", "monitor[" + jservPort + "]: waitForSessions is " + waitForSessions);

	quiescentTimeout = confs.getLong("monitor.quiescentTimeout", 
                quiescentDefault);
	// Zero is kept, which sends the current time in the Stop command; only negative values fall
	// back.
	if (quiescentTimeout < 0)
            quiescentTimeout = quiescentDefault;

	if (JServ.log.active)
	    JServ.log.log("debug", "monitor[" + jservPort +
		    "]: quiescent timeout is " + quiescentTimeout);


        /* 
         * see if we're supposed to measure the overhead of running 
         * this thread 
         */
	if (confs.getBoolean("monitor.measureOverhead", false)) {
	    // loopPhase being non-null is the single switch that turns on both per-pass timing and the
	    // Spy dump before shutdown.
	    loopPhase = PhaseEvent.create(
		 "/jserv/OPM/Monitor/overhead",
		 "Time to perform the threshold checks.",
		 127);
	    logFile = confs.getString("monitor.logFile", null);
            // The default path is built from jservPort, so each monitored process writes its own
            // file.
            if (logFile == null)
                logFile = "/tmp/jserv." + jservPort;
	}

        /* allways create the userEvent state and userEvent threshold */
	userEventState = oracle.dms.instrument.State.create("/jserv/OPM/userEvent",
				       "trigger:0/1", "User triggered event.",
				       userEvent);
	// Added with value 1 without reading the configuration, so a user event can always trigger
	// shutdown.
	addThreshold("userEvent", UserEvent, 1);

        /* create elapsed time state and elapsed time threshold */
        thr = getThreshold("elapsedTime", ElapsedTime);
        // The elapsed-time window starts here, after configuration, not when the process started.
        if (thr != null) {
            startTime = System.currentTimeMillis();
	    // Configured in seconds, e.g. 3600 gives a stop time 3,600,000 ms after startTime.
	    stopTime = startTime + (thr.thresholdValue * 1000);
	    if (JServ.log.active)
		JServ.log.log("debug", "monitor[" + jservPort + "]: " +
			thr.thresholdName + ": stop time set to " + stopTime);
            elapsedTimeState = oracle.dms.instrument.State.create("/jserv/OPM/elapsedTime", "secs",
                    "Elapsed time", 0);
        }

        /* create maximum heap state and maximum heap threshold */
        thr = getThreshold("maximumHeap", MaximumHeap);
	
        /* create maximum response time state and max response threshold */
        thr = getThreshold("maximumResponseTime", MaximumResponse);
        if (thr != null) {
            /* convert to milliseconds */
            thr.thresholdValue *= 1000;
            thr.thresholdState.update(thr.thresholdValue);
            maximumResponseState = oracle.dms.instrument.State.create("/jserv/OPM/maximumResponse", 
                    "msecs", "Maximum response time for of servlet", 0);
        }

        /* create average response time state and average response threshold */
        thr = getThreshold("averageResponseTime", AverageResponse);
        if (thr != null) {
            /* convert to milliseconds */
            thr.thresholdValue *= 1000;
            thr.thresholdState.update(thr.thresholdValue);
            averageResponseState = oracle.dms.instrument.State.create("/jserv/OPM/averageResponse", 
                    "msecs", "Maximum average response time of any servlet", 0);
        }

        /* create requests processed state and requests processed threshold */
        thr = getThreshold("requestsProcessed", RequestsProcessed);
        // requestsProcessed is compared without conversion, as a raw count.
        if (thr != null) {
            requestsProcessedState = oracle.dms.instrument.State.create("/jserv/OPM/requestsProcessed", 
                    "ops", "Total requests processed by all servlets", 0);
        }

        // Must precede the loop, because getServletsStats dereferences recordedMetrics whenever
        // this threshold is active.
        if (activeThresholds[AverageResponse])
            recordedMetrics = new Hashtable(101, 0.75f);

        for (;;) {

            /* sleep for a while */
            try {
                // An interrupted sleep is ignored and the pass simply runs early.
                Thread.sleep(interval);
            } catch(Exception e) {
            }

            /* start timing this pass */
            if (loopPhase != null)
                localTime = loopPhase.start();

            /* reset the cached servlet statistics */
            clearServletStats();

            /* check each threshold */
            thr = thresholdList;
            while (thr != null) {
                // The first threshold that fires ends the pass; the ones after it are not
                // evaluated.
                if (checkThreshold(thr)) {
                    if (loopPhase != null) {
                        loopPhase.stop(localTime);
                        // With overhead measurement on, the pass is closed before DMS data is
                        // dumped so the dump includes it.
                        Spy.dump(logFile, true, true);
                    }
                    // shutdown never returns normally because it ends with runtime.exit.
                    shutdown();
                    return;
                }
                thr = thr.thresholdNext;
            }

            if (loopPhase != null)
                loopPhase.stop(localTime);
        }
    }

    /**
     * Sets the flag read by checkUserEvent, so the shutdown happens on the next pass after the
     * sleep, not immediately.
     */
    public void setEvent() {
        /* trigger the event */
	userEvent = 1;
        if (userEventState != null)
            userEventState.update(userEvent);

	if (JServ.log.active)
	    JServ.log.log("debug", "monitor[" + jservPort
		    + "]: userEvent set to " + userEvent);
    }

    /**
     * Reads "monitor." plus name; a missing, zero or negative value leaves the type inactive and
     * returns null, so callers must null-check.
     */
    private Threshold getThreshold(String name, int type) {
        long value = confs.getLong("monitor." + name, 0L);
        if (value > 0L) {
            return addThreshold(name, type, value);
        } else {
            activeThresholds[type] = false;
            if (JServ.log.active)
                JServ.log.log("debug", "monitor[" + jservPort + "]: threshold " + 
                        name + "(type = " + type + ") is not defined");
            return null;
        }
    }

    /**
     * Builds the node, links it to the front of thresholdList, creates a DMS state named after the
     * threshold with the initial value, and marks the type active.
     */
    private Threshold addThreshold(String name, 
            int type, 
            long value) {
        Threshold thr = new Threshold();
        thr.thresholdName = name;
        thr.thresholdType = type;
        thr.thresholdValue = value;
        thr.thresholdNext = thresholdList;
        thr.thresholdState = oracle.dms.instrument.State.create(
                "/jserv/OPM/Monitor/" + name, "OPM_Monitor", "",
                value);
        thresholdList = thr;
        activeThresholds[type] = true;
        if (JServ.log.active)
            JServ.log.log("debug", "monitor[" + jservPort + "]: threshold " + 
                    name + "(type = " + type + ") is defined as " + value);
        return thr;
    }

    /**
     * Dispatches on the type code; an unknown code is logged and treated as not crossed.
     */
    private boolean checkThreshold(Threshold thr) {
        boolean ret;

        switch (thr.thresholdType) {
        case RequestsProcessed:
            ret = checkRequestsProcessed(thr);
            break;
        case AverageResponse:
            ret = checkAverageResponse(thr);
            break;
        case MaximumResponse:
            ret = checkMaximumResponse(thr);
            break;
        case MaximumHeap:
            ret = checkMaximumHeap(thr);
            break;
        case ElapsedTime:
            ret = checkElapsedTime(thr);
            break;
        case UserEvent:
            ret = checkUserEvent(thr);
            break;
        default:
            ret = false;
            if (JServ.log.active)
                JServ.log.log("debug", "monitor[" + jservPort + "]: unknown threshold type (" +
                        thr.thresholdType + ")");
            break;
        }

        return ret;
    }

    /**
     * Sends Stop, waits for in-flight work to drain, sends Kill and exits the JVM, in that order,
     * so the process manager knows the process is stopping before it is killed.
     */
    private void shutdown() {
	/* begin shutdown procedure */
	if (JServ.log.active)
	    JServ.log.log("debug", "monitor[" + jservPort
		    + "]: begin shutdown");

	/* send stop worker command to apache server */
	long time = (System.currentTimeMillis() / 1000) + quiescentTimeout;
	// time is epoch seconds plus quiescentTimeout, e.g. 1000 + 60 gives 1060.
	StringBuffer buf = new StringBuffer("http://");
	buf.append(apacheHost);
	buf.append(":");
	buf.append(apachePort);
	buf.append("/oprocmgr-service?cmd=Stop");
	buf.append("&modName=JServ");
	buf.append("&grpName=");
	buf.append(groupName);
	buf.append("&port=");
	buf.append(jservPort);
	buf.append("&time=");
	buf.append(time);

	// sendCommand returns true only when the command threw; in that case the process exits at
	// once, with no drain and no Kill.
	boolean failed = sendCommand(buf.toString(), "Stop");
        if (failed == true) {
            runtime.exit(0);
        }

	/* check active request count in loop */
	boolean loop = true;
	// Polls once a second; the loop never compares against time, which is only logged, so it ends
	// only when the drain condition holds.
	while (loop) {
	    /* check semaphore and wait for */
	    try {
		if (JServ.log.active)
		    JServ.log.log("debug", "monitor[" + jservPort +
			    "]: existing requests = " + semaphore.getActive() +
			    ", " + (System.currentTimeMillis() / 1000) +
			    " / " + time);

		Thread.sleep(1000);
	    }
	    catch (Exception e) {
	    }

	    // Ends when no request is active and, if waitForSessions is set, no manager reports active
	    // sessions.
	    if (semaphore.getActive() <= 0 && 
                    !(waitForSessions && checkActiveSessions())) {
		loop = false;
            }
	}

	/* send kill worker command to apache server */
	buf = new StringBuffer("http://");
	buf.append(apacheHost);
	buf.append(":");
	buf.append(apachePort);
	buf.append("/oprocmgr-service?cmd=Kill");
	buf.append("&modName=JServ");
	buf.append("&grpName=");
	buf.append(groupName);
	buf.append("&port=");
	buf.append(jservPort);
	buf.append("&index=");
	buf.append(jservIndex);

	// The Kill command also carries jservIndex; its result is ignored and the process exits either
	// way.
	sendCommand(buf.toString(), "Kill");

	if (JServ.log.active) {
	    JServ.log.log("debug", "monitor[" + jservPort
		    + "]: terminate");
	    JServ.log.flush();
	}

        /* destroy this thread and process */
        runtime.exit(0);
    }

    /**
     * Publishes the ready status, issues the command URL and logs every response line; returns
     * true if anything throws, false otherwise.
     */
    private boolean sendCommand(String cmdurl, String cmd) {

        if (JServ.log.active) {
	    JServ.log.log("debug", "monitor[" + jservPort +
		    "]: send: " + cmdurl);
            JServ.log.flush();
	}

	try {
            // readyStatus becomes STOP for the Stop command and DEAD for anything else, including
            // Kill.
            if (cmd.equals("Stop")) {
                oracle.dms.instrument.State.update("/jserv/OPM/readyStatus", "STOP");
            } else {
                oracle.dms.instrument.State.update("/jserv/OPM/readyStatus", "DEAD");
            }

            HttpURLConnection huc;
            URL url = new URL(cmdurl);

	    huc = (HttpURLConnection)url.openConnection();

	    huc.setRequestProperty("REQUEST_METHOD", "GET");
	    // Calling getResponseMessage makes the connection send the request before the body is
	    // read.
	    huc.getResponseMessage();

	    BufferedReader in = new BufferedReader
		(new InputStreamReader(huc.getInputStream()));

	    // The body is read to the end only so that each response line can be logged.
	    while (true) {
		String line = in.readLine();
		if (line != null) {
		    if (JServ.log.active) {
			JServ.log.log("debug", "monitor[" + jservPort +
				"]: oprocmgr response = " + line + " (OK == success)");
			JServ.log.flush();
		    }
		} else
		    break;
	    }
	}
	catch (Exception e) {
	    if (JServ.log.active) {
		JServ.log.log("jservException", "monitor[" + jservPort +
			"]: " + cmd + " exception: " + e);
		JServ.log.flush();
	    }
            return true;
	}
        return false;
    }

    /**
     * Shares the cached stats of this pass; the first check to run does the collection.
     */
    private boolean checkRequestsProcessed(Threshold thr) {
        getServletsStats();

	if (JServ.log.active)
	    JServ.log.log("debug", "monitor[" + jservPort + "]: check " +
		    thr.thresholdName + ": " + requestsProcessed + " >= " +
		    thr.thresholdValue);
	if (requestsProcessed >= thr.thresholdValue)
	    return true;
	else
	    return false;
    }

    /**
     * averageResponse is the largest rounded per-servlet average of this window, in milliseconds.
     */
    private boolean checkAverageResponse(Threshold thr) {
        getServletsStats();

	if (JServ.log.active)
	    JServ.log.log("debug", "monitor[" + jservPort + "]: check " +
		    thr.thresholdName + ": " + averageResponse + " >= " +
		    thr.thresholdValue);
	if (averageResponse >= thr.thresholdValue)
	    return true;
	else
	    return false;
    }

    /**
     * maximumResponse is the largest value any servlet reported, compared in milliseconds.
     */
    private boolean checkMaximumResponse(Threshold thr) {
        getServletsStats();

	if (JServ.log.active)
	    JServ.log.log("debug", "monitor[" + jservPort + "]: check " +
		    thr.thresholdName + ": " + maximumResponse + " >= " +
		    thr.thresholdValue);
	if (maximumResponse >= thr.thresholdValue)
	    return true;
	else
	    return false;
    }

    /**
     * Uses totalMemory in kilobytes, e.g. 268435456 bytes gives 262144, and fires when that
     * reaches the configured value.
     */
    private boolean checkMaximumHeap(Threshold thr) {
        /* heap size in kilobytes */
        long maxMemory = runtime.totalMemory() / 1024;
	if (JServ.log.active)
	    JServ.log.log("debug", "monitor[" + jservPort + "]: check " +
		    thr.thresholdName + ": " + maxMemory + " >= " +
		    thr.thresholdValue);

	if (maxMemory >= thr.thresholdValue)
	    return true;
	else
	    return false;
    }

    /**
     * Publishes elapsed seconds to elapsedTimeState, which exists whenever this threshold does,
     * then fires once now reaches stopTime.
     */
    private boolean checkElapsedTime(Threshold thr) {
        long now = System.currentTimeMillis();
        elapsedTimeState.update((now - startTime) / 1000);

	if (JServ.log.active)
	    JServ.log.log("debug", "monitor[" + jservPort + "]: check " +
		    thr.thresholdName + ": " + now + " >= " +
		    stopTime);

	if (now >= stopTime)
	    return true;
	else
	    return false;
    }

    /**
     * Fires on the first pass after setEvent, since nothing resets userEvent.
     */
    private boolean checkUserEvent(Threshold thr) {

	if (JServ.log.active)
	    JServ.log.log("debug", "monitor[" + jservPort + "]: check " +
		    thr.thresholdName + ": " + userEvent);

	if (userEvent == 1)
	    return true;
	else
	    return false;
    }

    /**
     * Walks every servlet of every manager once per pass and folds their DMS values into the three
     * aggregates; work for inactive thresholds is skipped.
     */
    private void getServletsStats() {

        if (!cachedServletStats) {

            JServServletManager mgr;
            Enumeration servlets;
            Enumeration mgrs = JServ.servletManagerTable.elements();

            if (JServ.log.active)
                JServ.log.log("debug", "monitor[" + jservPort +
                        "]: getServletsStats: getting servlet DMS stats");

            /* fetch metrics for each manager */
            while (mgrs.hasMoreElements()) {
                mgr = (JServServletManager)mgrs.nextElement();

                if (JServ.log.active)
                    JServ.log.log("debug", "monitor[" + jservPort +
                            "]: getServletsStats: manager name = " + mgr.name);

                /* 
                 * use metrics key to access each servlet within the manager 
		 */
                servlets = mgr.metrics.keys();
                while (servlets.hasMoreElements()) {
                    String servlet = (String)servlets.nextElement();

		    if (JServ.log.active)
			JServ.log.log("debug", "monitor[" + jservPort +
				"]: getServletsStats: servlet name = " + servlet);

		    /* get the metrics class handle for this servlet */
		    ServletMetrics metrics = mgr.getMetrics(servlet, 1);
		    if (metrics == null)
			continue;

		    /* get the union of service types */
		    Sensor serv = metrics.get(2);
		    if (serv == null)
			continue;

                    /* 
                     * get the count of requests processed if requested 
                     */
                    if (activeThresholds[RequestsProcessed]) {
                        // The count is added as read, so requestsProcessed is the sum across all
                        // servlets.
                        Integer count = (Integer)serv.getValue(2);
                        if (count != null) {
                            long window = count.longValue();
                            requestsProcessed += window;

                            if (JServ.log.active)
			        JServ.log.log("debug", "monitor[" + jservPort +
				    "]: getServletsStats: DMS count = " + window);
                        }
                    }

                    /* 
                     * get the maximum response seen and update the global 
                     * maximum response time if necessary 
		     */
                    if (activeThresholds[MaximumResponse]) {
                        Long max = (Long)serv.getValue(8);
                        if (max != null) {
                            long maximum = max.longValue();
                            // Keeps the single highest maximum across all servlets.
                            if (maximum > maximumResponse)
                                maximumResponse = maximum;

                            if (JServ.log.active)
			        JServ.log.log("debug", "monitor[" + jservPort +
				    "]: getServletsStats: DMS maximum = " + maximum);
                        }
                    }

                    /* 
		     * the recorded metric holds this servlet's total time and count
                     * from the last time we saw these values 
		     */
                    if (activeThresholds[AverageResponse]) {
                        // The continue here skips only this servlet's averaging, since it is the
                        // last block in the loop.
                        Integer count = (Integer)serv.getValue(2);
                        Long time = (Long)serv.getValue(1);

                        if (count == null || time == null)
                           continue;

                        /* get the saved metric record that we last sampled */
                        String key = mgr.name + ":" + servlet;
                        RecordedMetric oldRecording = (RecordedMetric)
                            recordedMetrics.get(key);

                        // A servlet seen for the first time gets a zero baseline, so its first
                        // window covers everything recorded so far.
                        if (oldRecording == null) {
                            oldRecording = new RecordedMetric(0, 0);
                            recordedMetrics.put(key, oldRecording);
                        }

                        /* compute the time and requests in this window */
                        long windowTime = time.longValue() - oldRecording.metricTime;
                        int windowCount = count.intValue() - oldRecording.metricCount;

                        if (JServ.log.active) {
                            JServ.log.log("debug",  "monitor[" + jservPort +
				    "]: getServletsStats: REC OLD: time = " +
                                    oldRecording.metricTime + ", count = " + 
                                    oldRecording.metricCount + "; NEW: time = " +
                                    time.longValue() + ", count = " +
                                    count.intValue());
                            JServ.log.log("debug",  "monitor[" + jservPort +
				    "]: getServletsStats: WINDOW: time = " +
                                    windowTime + ", count = " +
                                    windowCount);
                        }

                        /* save this time and count as our recorded metric */
                        oldRecording.metricTime = time.longValue();
                        // The baseline is replaced before the average is computed, so the next
                        // pass measures only new requests.
                        oldRecording.metricCount = count.intValue();

                        /* 
                         * average response time is the sum of the times
			 * divided by the count, rounded.
			 */
                        if (windowCount > 0) {
                            // Rounded integer average, e.g. windowTime 1005 and windowCount 10
                            // give (1005 + 5) / 10 = 101; an empty or negative window is skipped
                            // to avoid dividing by zero.
                            long windowAverage = (windowTime + windowCount/2) / windowCount;

                            /* save largest average seen */
                            if (windowAverage > averageResponse)
                                averageResponse = windowAverage;
                        }
                    }
                }
            }

            // Each published state gets the aggregate once per collection, after every servlet has
            // been visited.
            if (maximumResponseState != null) {
                maximumResponseState.update(maximumResponse);
                if (JServ.log.active)
                    JServ.log.log("debug",  "monitor[" + jservPort +
                        "]: getServletsStats: maximumResponse = " + 
                        maximumResponse);
            }

            if (averageResponseState != null) {
                averageResponseState.update(averageResponse);
                if (JServ.log.active)
                    JServ.log.log("debug",  "monitor[" + jservPort +
                        "]: getServletsStats: averageResponse = " + 
                        averageResponse);
            }

            if (requestsProcessedState != null) {
                requestsProcessedState.update(requestsProcessed);
                if (JServ.log.active)
                    JServ.log.log("debug",  "monitor[" + jservPort +
                        "]: getServletsStats: requestsProcessed = " + 
                        requestsProcessed);
            }

            // Set even when no manager or servlet was found, so an empty pass leaves all
            // aggregates at zero.
            cachedServletStats = true;
        }
    }

    /**
     * Called at the start of every pass so each pass collects fresh figures; the recorded
     * baselines in recordedMetrics are kept.
     */
    private void clearServletStats() {
        cachedServletStats = false;
        requestsProcessed = 0;
        averageResponse = 0;
        maximumResponse = 0;
    }

    /**
     * Returns true as soon as any manager reports active sessions, and false when none does or
     * there are no managers.
     */
    private boolean checkActiveSessions() {

        JServServletManager mgr;
        Enumeration mgrs = JServ.servletManagerTable.elements();

        /* 
         * fetch metrics for each manager  
         */
        while (mgrs.hasMoreElements()) {
            mgr = (JServServletManager)mgrs.nextElement();

            if (JServ.log.active)
                JServ.log.log("debug", "monitor[" + jservPort +
                        "]: checkActiveSessions: manager name = " + mgr.name +
                        ", active sessions = " + mgr.active);

            /* 
	     * return true as soon as a single active session is found. 
	     */
            if (mgr.active > 0)
                return true;
        }

        return false;
    }

}
