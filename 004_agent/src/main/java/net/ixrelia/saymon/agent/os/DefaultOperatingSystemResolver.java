/*
 * Chooses the OperatingSystem implementation from the JVM's os.name property and hands it the
 * Sigar proxy.
 */
package net.ixrelia.saymon.agent.os;

import org.hyperic.sigar.SigarProxy;

/**
 * Picks the OperatingSystem implementation for the host the agent runs on.
 */
public class DefaultOperatingSystemResolver {

    private final SigarProxy sigarProxy;

    public DefaultOperatingSystemResolver(SigarProxy sigarProxy) {
        this.sigarProxy = sigarProxy;
    }

    /**
     * Throws UnsupportedOperationException on an operating system that has no implementation.
     */
    public OperatingSystem resolve() {
        // Defaults to the empty string, so a missing property ends in the unsupported-system
        // exception rather than a NullPointerException.
        final String name = System.getProperty("os.name", "");
        // Case is ignored, so "Linux" matches.
        if (name.toLowerCase().startsWith("linux")) {
            return new LinuxOperatingSystem(sigarProxy);
        }
        throw new UnsupportedOperationException("Unsupported operating system: " + name);
    }
}
