/*
 * Marks the classes that write to the JServ log channels.
 */
package org.apache.jserv;

public interface JServLogChannels {
}
