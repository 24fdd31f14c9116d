/*
 * One node of the monitor's threshold list.
 */
package org.apache.jserv;

public class Threshold {
    public String thresholdName;
    public int thresholdType;
    public long thresholdValue;
    public Threshold thresholdNext;
    public oracle.dms.instrument.State thresholdState;
}
