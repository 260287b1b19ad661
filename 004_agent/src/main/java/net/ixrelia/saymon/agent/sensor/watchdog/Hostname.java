/*
 * Reads the local host name through InetAddress and turns a resolution failure into an unchecked
 * exception.
 */
package net.ixrelia.saymon.agent.sensor.watchdog;

import java.net.InetAddress;
import java.net.UnknownHostException;

final class Hostname {

    private Hostname() {
    }

    /**
     * The local host's name. Throws IllegalStateException when it cannot be resolved.
     */
    static String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // Callers need no checked-exception handling. The message and the cause keep the
            // resolver's reason.
            throw new IllegalStateException("Cannot resolve the local host name: " + e.getMessage(), e);
        }
    }
}
