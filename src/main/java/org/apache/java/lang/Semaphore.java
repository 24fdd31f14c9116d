/*
 * Counts the requests in flight: the request path takes a slot when a request begins and gives
 * it back when the request ends.
 */
package org.apache.java.lang;

public class Semaphore {

    protected int active = 0;

    public synchronized void acquire() {
        active++;
    }

    public synchronized void release() {
        active--;
    }

    /**
     * The number of slots taken now, that is, of requests still being served.
     */
    public synchronized int getActive() {
        return active;
    }
}
