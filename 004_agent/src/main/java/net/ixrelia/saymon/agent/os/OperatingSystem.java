/*
 * Declares the services the agent needs from the operating system: the console charset, script
 * files, ping, its own CPU load and the host's address. DefaultOperatingSystemResolver supplies
 * the implementation.
 */
package net.ixrelia.saymon.agent.os;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Optional;

import net.ixrelia.saymon.agent.os.command.Command;
import net.ixrelia.saymon.agent.os.command.PingCommandResult;
import net.ixrelia.saymon.agent.sensor.exec.PingRequest;

/**
 * What differs between operating systems: how commands print, how scripts and ping are run, and
 * how the agent's own load and address are found.
 */
public interface OperatingSystem {

    /**
     * The charset that command-line programs print in, if known.
     */
    Optional<Charset> getConsoleCharset();

    /**
     * Writes the script text to an executable file and returns it.
     */
    File createScript(String scriptText) throws IOException;

    /**
     * Only builds the command; ping runs when the returned Command's execute is called with a
     * timeout.
     */
    Command<PingCommandResult> pingCommand(PingRequest request);

    /**
     * CPU used by the agent's own process, in percent of the whole machine (0 to 100).
     */
    double getAgentCpuLoad();

    /**
     * The host's IPv4 address as read from its own interfaces, a global one before a private one.
     */
    Optional<String> getPublicIpv4Address();
}
