/*
 * Implements the operating system services for Linux: writing scripts to executable files,
 * building and parsing ping runs, measuring the agent's CPU use and picking the host's IPv4
 * address. Scripts go into one private temporary directory that is created on first use and kept
 * for the JVM's life. The ping command is a BaseCommand whose createCommandLine sets the arguments
 * and environment, and whose parse hands the output to parsePing, which reads the summary lines
 * with the three patterns. The console charset is read once at construction and is used both to
 * decode command output and to encode script files.
 */
package net.ixrelia.saymon.agent.os;

import com.google.common.hash.Hashing;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ixrelia.saymon.agent.os.command.BaseCommand;
import net.ixrelia.saymon.agent.os.command.Command;
import net.ixrelia.saymon.agent.os.command.PingCommandResult;
import net.ixrelia.saymon.agent.sensor.exec.PingRequest;

import org.apache.commons.exec.CommandLine;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarProxy;

/**
 * Linux: scripts run through their shebang (/bin/sh when they have none), ping is iputils ping.
 */
class LinuxOperatingSystem implements OperatingSystem {

    /**
     * Matches "4 packets transmitted, 3 received" as well as the "3 packets received" form.
     */
    private static final Pattern PACKETS = Pattern.compile("(\\d+) packets transmitted, (\\d+) (?:packets )?received");
    /**
     * The loss may carry a fraction, e.g. "25.5% packet loss".
     */
    private static final Pattern LOSS = Pattern.compile("([\\d.]+)% packet loss");
    /**
     * Matches text such as "= 0.040/0.052/0.071/0.011 ms". The fourth value is optional, for
     * summaries that give only min/avg/max.
     */
    private static final Pattern RTT = Pattern.compile("= ([\\d.]+)/([\\d.]+)/([\\d.]+)(?:/([\\d.]+))? ms");

    private final SigarProxy sigarProxy;
    private final Charset consoleCharset;
    /**
     * Created on the first script. Scripts are named by the hash of their text, so a task that
     * runs every period reuses its file instead of leaving a new one each time.
     */
    private Path scriptDirectory;

    LinuxOperatingSystem(SigarProxy sigarProxy) {
        this.sigarProxy = sigarProxy;
        // The locale's charset, which child programs print in (the JVM's default may differ).
        final String nativeEncoding = System.getProperty("native.encoding");
        // null when the property is missing or names an unsupported charset; commands and scripts
        // then use the JVM default.
        this.consoleCharset = nativeEncoding != null && Charset.isSupported(nativeEncoding) ? Charset.forName(nativeEncoding) : null;
    }

    @Override
    public Optional<Charset> getConsoleCharset() {
        return Optional.ofNullable(consoleCharset);
    }

    /**
     * Synchronized because the method lazily creates the shared directory and then checks for and
     * writes a file, and two callers must not interleave these steps.
     */
    @Override
    public synchronized File createScript(String scriptText) throws IOException {
        if (scriptDirectory == null) {
            // Created rwx------, so no other user can replace a script in it.
            scriptDirectory = Files.createTempDirectory("saymon-scripts-");
            // Registered before any script. Since deleteOnExit deletes in reverse order of
            // registration, the scripts go first and the directory is empty when its turn comes.
            scriptDirectory.toFile().deleteOnExit();
        }
        // Windows line ends become Unix ones; otherwise a carriage return would end up in the
        // shebang's interpreter path.
        String text = scriptText.replace("\r\n", "\n");
        if (!text.startsWith("#!")) {
            text = "#!/bin/sh\n" + text;
        }
        // The name is taken after line ends are normalised and the shebang is added, so "echo hi"
        // and "#!/bin/sh\necho hi" share one file. Guava prints the SHA-256 as 64 hex digits.
        final Path script = scriptDirectory.resolve(Hashing.sha256().hashString(text, StandardCharsets.UTF_8) + ".sh");
        // An existing file with this name already holds this exact text, so it is reused without
        // being rewritten.
        if (!Files.exists(script)) {
            // Encoded in the console charset when it is known, otherwise in the JVM default.
            Files.writeString(script, text, getConsoleCharset().orElse(Charset.defaultCharset()));
            // Owner-only read, write and execute, so the file can be run directly.
            Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwx------"));
            script.toFile().deleteOnExit();
        }
        return script.toFile();
    }

    @Override
    public Command<PingCommandResult> pingCommand(PingRequest request) {
        return new BaseCommand<>(consoleCharset) {
            @Override
            protected CommandLine createCommandLine() {
                // A count of zero or less still sends one packet, and a timeout under one second
                // counts as one second.
                final int count = Math.max(1, request.getPacketsCount());
                final long timeoutSeconds = Math.max(1, request.getTimeout().toSeconds());
                // Packets go out a second apart; the wait for the last reply is cut so that ping
                // ends by itself before the command's timeout kills it.
                final long replyWait = Math.max(1, timeoutSeconds - count);
                // -n keeps addresses numeric, so no name lookups are made for the output.
                final CommandLine commandLine = new CommandLine("ping")
                        .addArgument("-n")
                        .addArgument("-c").addArgument(String.valueOf(count))
                        .addArgument("-W").addArgument(String.valueOf(replyWait));
                if (request.getSrcInterface() != null && !request.getSrcInterface().isBlank()) {
                    // false turns off commons-exec quoting, so the interface name reaches ping as
                    // one unchanged argument.
                    commandLine.addArgument("-I").addArgument(request.getSrcInterface(), false);
                }
                // -- ends the options, so a host beginning with '-' is still read as the
                // destination.
                commandLine.addArgument("--").addArgument(request.getHost(), false);
                // Numbers in the summary must not take the locale's decimal comma.
                setEnvironment(Map.of("LC_ALL", "C"));
                return commandLine;
            }

            @Override
            protected PingCommandResult parse(int exitCode, String stdout, String stderr) {
                return parsePing(request.getHost(), exitCode, stdout, stderr);
            }
        };
    }

    /**
     * Static and driven only by its arguments. Fields with no matching line keep their defaults:
     * packet counts stay 0 and round-trip times stay null. Loss becomes 100, so output that cannot
     * be parsed reads as total loss.
     */
    static PingCommandResult parsePing(String host, int exitCode, String stdout, String stderr) {
        final PingCommandResult result = new PingCommandResult();
        result.setHost(host);
        result.setExitCode(exitCode);
        Matcher m = PACKETS.matcher(stdout);
        if (m.find()) {
            result.setPacketsTransmitted(Integer.parseInt(m.group(1)));
            result.setPacketsReceived(Integer.parseInt(m.group(2)));
        }
        m = LOSS.matcher(stdout);
        result.setPacketLoss(m.find() ? Double.parseDouble(m.group(1)) : 100d);
        m = RTT.matcher(stdout);
        if (m.find()) {
            result.setRttMin(Double.valueOf(m.group(1)));
            result.setRttAvg(Double.valueOf(m.group(2)));
            result.setRttMax(Double.valueOf(m.group(3)));
            result.setRttMdev(m.group(4) != null ? Double.valueOf(m.group(4)) : null);
        }
        // A non-zero exit with blank stderr leaves error null, and a zero exit never sets it, even
        // when stderr has text.
        if (exitCode != 0 && !stderr.isBlank()) {
            result.setError(stderr.strip());
        }
        return result;
    }

    @Override
    public double getAgentCpuLoad() {
        // getProcessCpuLoad gives a value from 0 to 1 for the whole machine, or a negative value
        // when none is available, in which case Sigar is tried.
        if (ManagementFactory.getOperatingSystemMXBean() instanceof com.sun.management.OperatingSystemMXBean os) {
            final double load = os.getProcessCpuLoad();
            if (load >= 0) {
                return load * 100d;
            }
        }
        // Sigar's figure is per CPU, so it is spread over all of them like the JVM's.
        try {
            // Example: Sigar reports 2.0 (two CPUs busy) on 8 processors, which gives 200 / 8 = 25
            // percent.
            return sigarProxy.getProcCpu(sigarProxy.getPid()).getPercent() * 100d / Runtime.getRuntime().availableProcessors();
        } catch (SigarException | RuntimeException e) {
            // Any Sigar failure gives 0 rather than an error.
            return 0d;
        }
    }

    @Override
    public Optional<String> getPublicIpv4Address() {
        // The first private address seen, kept in case no global address turns up.
        String privateAddress = null;
        try {
            for (final NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down or loopback are skipped entirely.
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (final InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Only IPv4 counts. Link-local (169.254.x.x) and loopback addresses are never
                    // returned.
                    if (!(address instanceof Inet4Address) || address.isLinkLocalAddress() || address.isLoopbackAddress()) {
                        continue;
                    }
                    // The first address outside 10/8, 172.16/12 and 192.168/16 is returned at
                    // once, so interface order decides between several such addresses.
                    if (!address.isSiteLocalAddress()) {
                        return Optional.of(address.getHostAddress());
                    }
                    if (privateAddress == null) {
                        privateAddress = address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // A failure here also discards any private address already found and gives an empty
            // result.
            return Optional.empty();
        }
        // Empty when no usable IPv4 address was found.
        return Optional.ofNullable(privateAddress);
    }
}
