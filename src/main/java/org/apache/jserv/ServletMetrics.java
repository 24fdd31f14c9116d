/*
 * The DMS phase events that time one servlet's requests, one per service type.
 */
package org.apache.jserv;

import java.util.Hashtable;

import oracle.dms.instrument.PhaseEvent;

public class ServletMetrics {

    protected String prefix;
    protected Hashtable events = new Hashtable();

    public ServletMetrics(String zone, String servlet) {
        prefix = "/jserv/" + zone + "/" + servlet + "/";
    }

    /**
     * The phase event of a service type, made on first use; type 2 is the union of all service
     * types, into which every request is recorded.
     */
    public synchronized PhaseEvent get(int type) {
        Integer key = new Integer(type);
        PhaseEvent event = (PhaseEvent)events.get(key);
        if (event == null) {
            event = PhaseEvent.create(prefix + type, "Service time of the servlet.", 0);
            events.put(key, event);
        }
        return event;
    }
}
