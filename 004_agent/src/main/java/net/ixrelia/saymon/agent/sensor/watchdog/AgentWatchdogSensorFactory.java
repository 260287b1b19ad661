/*
 * Builds the agent's self-monitoring sensor. createSensor reads the JVM name and version and looks
 * up the memory and thread beans once, then returns a lambda. Each call of that lambda fills a
 * fresh AgentWatchdogSensorReading with memory, CPU, thread, task-count, SNMP trap rate, host name
 * and address data. The trap rate depends on two atomic fields shared by every sensor this factory
 * creates, so each reading measures against whichever reading came before it, from any sensor.
 * getResultMetadata derives the field metadata from the annotations on the reading class.
 */
package net.ixrelia.saymon.agent.sensor.watchdog;

import com.google.common.base.StandardSystemProperty;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadMXBean;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.handler.SensorTaskScheduler;
import net.ixrelia.saymon.agent.os.OSRuntime;
import net.ixrelia.saymon.agent.os.OperatingSystem;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;
import net.ixrelia.saymon.agent.snmp.SnmpTrapReceiver;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class AgentWatchdogSensorFactory
        implements SensorFactory<Void> {

    private static final Logger log = LoggerFactory.getLogger(AgentWatchdogSensorFactory.class);

    private final SensorTaskScheduler taskScheduler;
    private final SnmpTrapReceiver snmpTrapReceiver;
    private final OSRuntime osRuntime;

    /**
     * Trap count seen by the most recent reading; its starting 0 is never used for a rate, because
     * the first reading finds a null timestamp.
     */
    private final AtomicLong previousSnmpTrapsReceived = new AtomicLong(0);
    /**
     * Timestamp paired with previousSnmpTrapsReceived and null until the first reading. The
     * AtomicReference object itself is also the monitor that the sensor lambda locks.
     */
    private final AtomicReference<Instant> previousSnmpTrapsTimestamp = new AtomicReference<>();

    public AgentWatchdogSensorFactory(@Lazy SensorTaskScheduler taskScheduler,
                                      SnmpTrapReceiver snmpTrapReceiver,
                                      OSRuntime osRuntime) {
        this.taskScheduler = taskScheduler;
        this.snmpTrapReceiver = snmpTrapReceiver;
        this.osRuntime = osRuntime;
    }

    @Override
    public Sensor createSensor(Void payload) {
        // The system properties are read once per createSensor call, while the beans, Runtime and
        // OperatingSystem are queried afresh in every reading.
        OperatingSystem operatingSystem = osRuntime.operatingSystem();

        final var runtime = Runtime.getRuntime();

        final var runtimeName = StandardSystemProperty.JAVA_VM_NAME.value();
        final var runtimeVersion = StandardSystemProperty.JAVA_VERSION.value();

        final MemoryMXBean memoryMxBean = ManagementFactory.getMemoryMXBean();

        final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

        // Each call of the returned sensor creates its own reading object, so concurrent readings
        // share only the trap-rate fields.
        return () -> {
            final var sensorReading = new AgentWatchdogSensorReading();
            // Runtime reports total as the heap currently reserved, free as the unused part of
            // that, and max as the ceiling the heap may grow to (Long.MAX_VALUE if there is no
            // limit).
            sensorReading.freeMemory = runtime.freeMemory();
            sensorReading.totalMemory = runtime.totalMemory();
            sensorReading.maxMemory = runtime.maxMemory();
            sensorReading.runtimeName = runtimeName;
            sensorReading.runtimeVersion = runtimeVersion;
            sensorReading.usedHeapMemory = memoryMxBean.getHeapMemoryUsage().getUsed();
            sensorReading.usedNonHeapMemory = memoryMxBean.getNonHeapMemoryUsage().getUsed();
            // The CPU load is copied unchanged from the OperatingSystem; no scaling happens here.
            sensorReading.processCpuLoad = operatingSystem.getAgentCpuLoad();
            sensorReading.numberOfThreads = threadMXBean.getThreadCount();
            sensorReading.tasksNumber = taskScheduler.getTasksNumber();

            // calculating traps/sec value.
            final long snmpTrapsReceived;
            final Instant snmpTrapsTimestamp;
            // Each getAndSet stores the current value and returns the old one, so the next reading
            // measures against this one. Reading and both swaps happen under one lock, so concurrent
            // readings never pair a counter with another call's timestamp.
            final long previousSnmpTrapsReceived;
            final Instant previousSnmpTrapsTimestamp;
            synchronized (this.previousSnmpTrapsTimestamp) {
                snmpTrapsReceived = snmpTrapReceiver.trapsReceived();
                snmpTrapsTimestamp = Instant.now();
                previousSnmpTrapsReceived = this.previousSnmpTrapsReceived.getAndSet(snmpTrapsReceived);
                previousSnmpTrapsTimestamp = this.previousSnmpTrapsTimestamp.getAndSet(snmpTrapsTimestamp);
            }
            // Converts the gap between this reading and the previous one to whole milliseconds, so
            // a gap under 1 ms yields 0.
            final long durationMilliseconds = previousSnmpTrapsTimestamp == null ? 0 : Duration.between(previousSnmpTrapsTimestamp, snmpTrapsTimestamp).toMillis();
            // On the first reading, or one in the same millisecond, the rate stays at its default 0.0.
            if (durationMilliseconds > 0) {
                // Example: the previous reading saw 100 traps and this one sees 130 traps 1500 ms
                // later, giving 30 / 1500 = 0.02 per ms, or 20.0 traps per second.
                double trapsPerPeriod = snmpTrapsReceived - previousSnmpTrapsReceived;
                double trapsPerMillisecond = trapsPerPeriod / durationMilliseconds;
                sensorReading.snmpTrapsPerSecond = trapsPerMillisecond * 1_000.0;
            }

            // Null when the host name lookup throws.
            sensorReading.hostName = hostname();
            sensorReading.ipAddress = operatingSystem.getPublicIpv4Address().orElse("0.0.0.0");

            try {
                // When it succeeds, the map holds exactly the keys "IPv4" and "IPv6"; either list
                // may be empty.
                sensorReading.networkInterfaces = new HashMap<>();
                final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                List<String> ipV4 = new ArrayList<>();
                List<String> ipV6 = new ArrayList<>();

                // Collections.list copies the enumeration into a list. Only an interface named
                // exactly "lo" is skipped, because the test is by name and not by isLoopback.
                for (final NetworkInterface networkInterface : Collections.list(networkInterfaces)) {
                    if ("lo".equals(networkInterface.getName())) {
                        continue;
                    }
                    for (final InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                        final String address = inetAddress.getHostAddress();
                        // Addresses that are neither Inet4Address nor Inet6Address are dropped;
                        // IPv6 text from getHostAddress may carry a %scope suffix.
                        if (inetAddress instanceof Inet4Address) {
                            ipV4.add(address);
                        } else if (inetAddress instanceof Inet6Address) {
                            ipV6.add(address);
                        }
                    }
                }
                sensorReading.networkInterfaces.put("IPv4", ipV4);
                sensorReading.networkInterfaces.put("IPv6", ipV6);
            } catch (SocketException ex) {
                // A SocketException while listing interfaces fails the whole reading instead of
                // returning it without interface data.
                throw new SensorException(ex);
            }

            return sensorReading;
        };
    }

    @Nullable
    private static String hostname() {
        String hostname = null;
        try {
            hostname = Hostname.getHostname();
        } catch (RuntimeException ex) {
            if (log.isDebugEnabled()) {
                log.error(ex.getMessage(), ex);
            } else {
                log.warn(ex.getMessage());
            }
        }
        return hostname;
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.AGENT_WATCHDOG;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        // Builds new metadata on every call from the @Type and @ChangeRate annotations on the
        // reading's public fields.
        return Optional.of(ResultMetadata.fromClass(AgentWatchdogSensorReading.class));
    }

    /**
     * Plain data holder whose public fields the sensor lambda sets directly; the field annotations
     * feed the metadata built by getResultMetadata.
     */
    @SuppressWarnings("unused")
    public static class AgentWatchdogSensorReading
            implements BaseSensorReading {

        public String runtimeName;
        public String runtimeVersion;
        @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        public long totalMemory;
        @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        public long freeMemory;
        @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        public long maxMemory;

        @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        public long usedHeapMemory;
        @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        public long usedNonHeapMemory;

        /**
         * Tagged as a percentile but stored exactly as getAgentCpuLoad returns it.
         */
        @Type(ResultFieldMetadata.Type.PERCENTILE)
        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
        public double processCpuLoad;

        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        public int numberOfThreads;

        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
        public double snmpTrapsPerSecond;

        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        public int tasksNumber;

        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        public String hostName;
        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        public String ipAddress;

        /**
         * Tagged LIST; each map value is the list of address strings for one IP version.
         */
        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        @Type(ResultFieldMetadata.Type.LIST)
        public Map<String, List<String>> networkInterfaces;

        @Override
        public String toString() {
            // Lists every field except networkInterfaces.
            return "AgentWatchdogSensorReading{" +
                    "runtimeName='" + runtimeName + '\'' +
                    ", runtimeVersion='" + runtimeVersion + '\'' +
                    ", totalMemory=" + totalMemory +
                    ", freeMemory=" + freeMemory +
                    ", maxMemory=" + maxMemory +
                    ", usedHeapMemory=" + usedHeapMemory +
                    ", usedNonHeapMemory=" + usedNonHeapMemory +
                    ", processCpuLoad=" + processCpuLoad +
                    ", numberOfThreads=" + numberOfThreads +
                    ", snmpTrapsPerSecond=" + snmpTrapsPerSecond +
                    ", tasksNumber=" + tasksNumber +
                    ", hostName='" + hostName + '\'' +
                    ", ipAddress='" + ipAddress + '\'' +
                    '}';
        }
    }
}
