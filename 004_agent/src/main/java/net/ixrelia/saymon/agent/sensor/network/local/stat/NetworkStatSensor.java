/*
 * Samples every network interface through Sigar and returns one reading per interface, keyed by
 * its configured name. Each reading holds static configuration, cumulative byte counters and
 * per-second transfer rates. The rates come from comparing each interface's counters with those
 * kept from the previous call, so an instance carries state between calls and is meant to be
 * reused; NetworkStatSensorFactory hands each thread its own instance. A failure on one interface
 * is logged and that interface is dropped, while a failure to list interfaces throws
 * SensorException.
 */
package net.ixrelia.saymon.agent.sensor.network.local.stat;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.hyperic.sigar.NetInterfaceConfig;
import org.hyperic.sigar.NetInterfaceStat;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NetworkStatSensor implements Sensor {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final SigarProxy sigarProxy;
    /**
     * Holds the last sample for each listed interface name and is overwritten on each call. It is
     * written only after both stat and config were read, so an interface that fails keeps its
     * older sample.
     */
    private final Map<String, NetInterfaceStat> statMap = new HashMap<>();
    /**
     * Starts at 0, so the first call sees a huge interval. No previous samples exist yet, though,
     * so all rates come out as 0.
     */
    private long lastStatTimestamp;

    NetworkStatSensor(SigarProxy sigarProxy) {
        this.sigarProxy = sigarProxy;
    }

    @Override
    public Map<String, BaseSensorReading> getReadings() throws SensorException {
        long now = System.currentTimeMillis();
        // Truncated to whole seconds: 1999 ms gives 1 and 800 ms gives 0. An interval of 0 seconds
        // falls into the branch that reports zero rates.
        long secondsPassed = TimeUnit.MILLISECONDS.toSeconds(now - lastStatTimestamp);

        try {
            String[] ifaceList = sigarProxy.getNetInterfaceList();
            Map<String, BaseSensorReading> readings = new HashMap<>(ifaceList.length);

            for (String iface : ifaceList) {
                try {
                    NetworkStatSensorFactory.InterfaceSensorReading reading = new NetworkStatSensorFactory.InterfaceSensorReading();

                    NetInterfaceStat stat = sigarProxy.getNetInterfaceStat(iface);
                    NetInterfaceConfig config = sigarProxy.getNetInterfaceConfig(iface);

                    reading.name = config.getName();
                    reading.type = config.getType();
                    reading.address = config.getAddress();
                    reading.netmask = config.getNetmask();
                    reading.broadcast = config.getBroadcast();
                    reading.hwaddr = config.getHwaddr();
                    reading.flags = config.getFlags();
                    reading.metric = config.getMetric();
                    reading.mtu = config.getMtu();
                    reading.description = config.getDescription();

                    reading.txBytes = stat.getTxBytes();
                    reading.rxBytes = stat.getRxBytes();

                    // Previous stats are keyed by interface name, since several interfaces may
                    // report the same hardware address (loopback and tunnels report zeros).
                    NetInterfaceStat prevStat = statMap.get(iface);
                    if (prevStat != null && secondsPassed > 0) {
                        // Math.abs keeps the difference non-negative when the current counter is
                        // lower than the stored one.
                        long bytesSent = Math.abs(stat.getTxBytes() - prevStat.getTxBytes());
                        long bytesReceived = Math.abs(stat.getRxBytes() - prevStat.getRxBytes());

                        // Integer division, so remainders are dropped: 16,000 minus 10,000 bytes
                        // over 3 seconds gives 2000 bytes per second, and 7,001 bytes over 2
                        // seconds gives 3500.
                        reading.outgoingBytesPerSecond = bytesSent / secondsPassed;
                        reading.incomingBytesPerSecond = bytesReceived / secondsPassed;
                    }
                    else {
                        reading.outgoingBytesPerSecond = 0L;
                        reading.incomingBytesPerSecond = 0L;
                    }

                    statMap.put(iface, stat);

                    // The result is keyed by the name reported in the configuration, while statMap
                    // uses the name from the interface list.
                    readings.put(config.getName(), reading);
                }
                catch (SigarException e) {
                    logger.warn("Failed to handle interface {}: {}", iface, ExceptionUtils.getRootCauseMessage(e));
                }
            }

            // Updated after the loop, so every interface in one call shares the same interval,
            // measured from the start of the previous call.
            lastStatTimestamp = now;

            return readings;
        }
        catch (SigarException e) {
            throw new SensorException(e);
        }
    }
}
