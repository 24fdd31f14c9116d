/*
 * The servlets of one zone, with their metrics and the zone's count of active sessions.
 */
package org.apache.jserv;

import java.util.Hashtable;

public class JServServletManager {

    public String name;
    /**
     * Servlet name to its ServletMetrics.
     */
    public Hashtable metrics = new Hashtable();
    /**
     * Sessions active in the zone now.
     */
    public volatile int active = 0;

    public JServServletManager(String name) {
        this.name = name;
    }

    /**
     * The servlet's metrics; when it has none and create is not 0 they are made and kept,
     * otherwise null is returned.
     */
    public synchronized ServletMetrics getMetrics(String servlet, int create) {
        ServletMetrics servletMetrics = (ServletMetrics)metrics.get(servlet);
        if (servletMetrics == null && create != 0) {
            servletMetrics = new ServletMetrics(name, servlet);
            metrics.put(servlet, servletMetrics);
        }
        return servletMetrics;
    }
}
