/*
 * The JServ log: inactive until open gives it a file, then appends one "[date] <channel> message"
 * line per call.
 */
package org.apache.jserv;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class JServLog {

    /**
     * Callers test this before building a message, so an inactive log costs nothing.
     */
    public boolean active = false;

    protected PrintWriter out = null;

    public void open(String file) throws IOException {
        out = new PrintWriter(new FileWriter(file, true));
        active = true;
    }

    public synchronized void log(String channel, String message) {
        if (active)
            out.println("[" + new Date() + "] <" + channel + "> " + message);
    }

    public synchronized void flush() {
        if (active)
            out.flush();
    }
}
