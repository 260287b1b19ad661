/*
 * Spring creates this component, calls start after construction and calls stop on shutdown. start
 * schedules discover on one daemon thread. Each round gathers addresses from the network
 * interfaces and the neighbour table, turns each into a notification and publishes those whose
 * discovery id has not been acknowledged. acknowledgeDiscovery fills the shared acknowledged set,
 * and from the next round on that host is skipped.
 */
package net.ixrelia.saymon.agent.discovery;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.ixrelia.saymon.agent.backend.AgentIdDataSource;
import net.ixrelia.saymon.agent.backend.MessagePublisher;
import net.ixrelia.saymon.agent.backend.message.NetworkDiscoveryNotification;
import net.ixrelia.saymon.agent.config.AgentProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Passive network discovery. With agent.discoveryEnabled=true, a daemon thread periodically reads
 * the hosts this machine already knows, its own interface addresses and the IPv4 neighbour table
 * (/proc/net/arp), without sending anything to other machines. Every host is published as a
 * NetworkDiscoveryNotification on each round until the server acknowledges its discovery id (the
 * host address text); acknowledged hosts are not sent again.
 */
@Component
public class DiscoveryRunner {

    private static final Logger logger = LoggerFactory.getLogger(DiscoveryRunner.class);
    /**
     * A Linux file; where it is missing, only interface addresses are reported.
     */
    private static final Path neighbourTable = Path.of("/proc/net/arp");
    /**
     * Sent inside each notification.
     */
    private static final int schemaVersion = 1;
    /**
     * The delay from the end of one round to the start of the next.
     */
    private static final long periodSeconds = 60;

    private final AgentProperties agentProperties;
    private final AgentIdDataSource agentIdDataSource;
    private final MessagePublisher messagePublisher;
    /**
     * A concurrent set because acknowledgeDiscovery callers write it while the discovery thread
     * reads it; entries are never removed.
     */
    private final Set<String> acknowledged = ConcurrentHashMap.newKeySet();
    /**
     * Guarded by the synchronized start and stop methods; null while stopped.
     */
    private ScheduledExecutorService executor;

    public DiscoveryRunner(AgentProperties agentProperties, AgentIdDataSource agentIdDataSource, MessagePublisher messagePublisher) {
        this.agentProperties = agentProperties;
        this.agentIdDataSource = agentIdDataSource;
        this.messagePublisher = messagePublisher;
    }

    /**
     * Starts the periodic discovery when it is enabled; the first round runs at once.
     */
    @PostConstruct
    public synchronized void start() {
        // A second start does nothing, so there is never more than one discovery thread.
        if (!agentProperties.networkDiscovery() || executor != null) {
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "network-discovery");
            // A daemon thread, so it never keeps the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        });
        executor.scheduleWithFixedDelay(this::discover, 0, periodSeconds, TimeUnit.SECONDS);
        logger.info("Network discovery started.");
    }

    @PreDestroy
    public synchronized void stop() {
        if (executor != null) {
            // shutdownNow interrupts a round in progress, and resetting the field to null lets
            // start run again.
            executor.shutdownNow();
            executor = null;
        }
    }

    public void acknowledgeDiscovery(String discoveryId) {
        logger.debug("Network discovery {} acknowledged.", discoveryId);
        acknowledged.add(discoveryId);
    }

    private void discover() {
        try {
            // The agent id is read anew on each round.
            final String agentId = agentIdDataSource.agentId();
            for (InetAddress address : knownHosts()) {
                final var notification = NetworkDiscoveryNotification.host(agentId, address, schemaVersion);
                if (!acknowledged.contains(notification.payload().discoveryId())) {
                    logger.debug("Publish {}.", notification);
                    // The returned future is not awaited; a host whose notification was lost is
                    // simply published again on the next round while it stays unacknowledged.
                    messagePublisher.publish(notification);
                }
            }
        } catch (Exception ex) {
            logger.warn("Network discovery failed.", ex);
        }
    }

    /**
     * Addresses of this host's up, non-loopback interfaces, then the complete entries of the
     * neighbour table. Loopback, link-local, multicast and wildcard addresses are left out.
     */
    private static Set<InetAddress> knownHosts() throws IOException {
        // Ordered and free of duplicates, so an address seen both on an interface and in the table
        // is published once per round.
        final Set<InetAddress> hosts = new LinkedHashSet<>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // An interface whose state cannot be read is skipped on its own.
            try {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
            } catch (SocketException ex) {
                continue;
            }
            for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                addHost(hosts, interfaceAddress.getAddress());
            }
        }
        final List<String> lines;
        try {
            lines = Files.readAllLines(neighbourTable);
        } catch (NoSuchFileException ex) {
            return hosts;
        }
        // Columns: IP address, HW type, Flags, HW address, Mask, Device; the first line is the header.
        // Flags 0x0 marks an incomplete entry (no reply was seen).
        for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
            final String[] columns = line.trim().split("\\s+");
            if (columns.length >= 4 && !"0x0".equals(columns[2]) && !"00:00:00:00:00:00".equals(columns[3])) {
                // A numeric address text is parsed without a name lookup.
                addHost(hosts, InetAddress.getByName(columns[0]));
            }
        }
        return hosts;
    }

    private static void addHost(Set<InetAddress> hosts, InetAddress address) throws IOException {
        if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()
                && !address.isMulticastAddress() && !address.isAnyLocalAddress()) {
            // Rebuilt from the raw bytes, so an interface's IPv6 scope ("%eth0") is not part of the id.
            hosts.add(InetAddress.getByAddress(address.getAddress()));
        }
    }
}
