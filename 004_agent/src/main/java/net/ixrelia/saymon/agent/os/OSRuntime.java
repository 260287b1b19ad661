package net.ixrelia.saymon.agent.os;

import org.hyperic.sigar.SigarProxy;

/**
 * The host services shared by the sensors: the operating system's commands, the thread-safe Sigar
 * proxy, and the guard around the raw Sigar instance.
 */
public record OSRuntime(OperatingSystem operatingSystem, SigarProxy sigarProxy, SigarGuard sigarGuard) {
}
