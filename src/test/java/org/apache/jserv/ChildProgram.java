package org.apache.jserv;

import java.util.Arrays;

import oracle.dms.instrument.PhaseEvent;

/**
 * Starts the program as JServ.main does, in a child JVM of the tests, then plays the servlet
 * engine's part named by the first argument: requests recorded through the program's own
 * classes, the user event, or a drain that holds a request and a session.
 */
public class ChildProgram {

    public static void main(String[] args) throws Exception {
        JServ.main(Arrays.copyOfRange(args, 1, args.length));
        String part = args[0];
        if (part.equals("event")) {
            new JServMonitor().setEvent();
        } else if (part.equals("requests")) {
            request("a", "x", 0);
            request("a", "x", 0);
            request("b", "y", 0);
        } else if (part.equals("timed")) {
            // fast requests for the first pass, then one slow request alone in a later pass
            for (int i = 0; i < 10; i++)
                request("a", "x", 0);
            Thread.sleep(1500);
            request("a", "x", 1100);
        } else if (part.equals("drain")) {
            JServServletManager zone = (JServServletManager)JServ.servletManagerTable.get("a");
            zone.active = 1;
            JServ.semaphore.acquire();
            new JServMonitor().setEvent();
            Thread.sleep(3000);
            JServ.semaphore.release();      // only the session holds Kill back now
            Thread.sleep(2000);
            JServ.semaphore.acquire();
            zone.active = 0;                // only the request holds Kill back now
            Thread.sleep(2000);
            System.out.println("released");
            JServ.semaphore.release();
        }
    }

    /**
     * One request as the engine serves it: a slot, and its time on the servlet's union phase.
     */
    static void request(String zone, String servlet, long millis) throws InterruptedException {
        JServ.semaphore.acquire();
        PhaseEvent union = ((JServServletManager)JServ.servletManagerTable.get(zone))
                .getMetrics(servlet, 1).get(2);
        long start = union.start();
        Thread.sleep(millis);
        union.stop(start);
        JServ.semaphore.release();
    }
}
