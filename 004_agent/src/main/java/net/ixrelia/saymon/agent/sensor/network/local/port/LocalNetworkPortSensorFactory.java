/*
 * Spring component for LOCAL_NETWORK_PORT tasks that checks whether a local port is in use.
 * createSensor returns a lambda that captures the request and queries Sigar afresh on each
 * invocation. It first looks up the process that owns the port, then, for TCP only, the port's
 * listen address. The result is a LocalPortSensorReading whose success flag is set when either
 * lookup finds something. Only a missing listen address is tolerated; any other SigarException
 * becomes a SensorException.
 */
package net.ixrelia.saymon.agent.sensor.network.local.port;

import com.google.common.base.MoreObjects;

import java.util.Optional;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.os.OSRuntime;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarFileNotFoundException;
import org.springframework.stereotype.Component;

@Component
public class LocalNetworkPortSensorFactory implements SensorFactory<LocalNetworkPortRequest> {

    private final OSRuntime osRuntime;

    @Override
    public Sensor createSensor(LocalNetworkPortRequest payload) {
        return () -> {
            try {
                LocalPortSensorReading sensorReading = new LocalPortSensorReading();

                // Lower-cased so that both the Sigar lookup and the TCP check below match however
                // the request spells the protocol, e.g. "TCP" becomes "tcp".
                String protocolLc = payload.getProtocol().toLowerCase();
                long pid = osRuntime.sigarProxy().getProcPort(protocolLc, String.valueOf(payload.getPort()));
                // A pid of 0 or below leaves success false and processId null.
                if (pid > 0) {
                    sensorReading.success = true;
                    sensorReading.processId = pid;
                }

                if ("tcp".equals(protocolLc)) {
                    try {
                        // Runs even when no pid was found, so a TCP port can be reported as
                        // successful with only its listen address set.
                        sensorReading.listenAddress = osRuntime.sigarProxy().getNetListenAddress(payload.getPort());
                        sensorReading.success = true;
                    }
                    catch (SigarFileNotFoundException ignored) {
                        // no listen address for this port
                    }
                }

                return sensorReading;
            }
            catch (SigarException ex) {
                throw new SensorException(ex);
            }
        };
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.LOCAL_NETWORK_PORT;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        // Only processId is annotated, so the metadata holds that one entry, with type ID.
        return Optional.of(ResultMetadata.fromClass(LocalPortSensorReading.class));
    }

    public LocalNetworkPortSensorFactory(OSRuntime osRuntime) {
        this.osRuntime = osRuntime;
    }

    public static class LocalPortSensorReading implements BaseSensorReading {
        public boolean success;
        public String listenAddress;
        /**
         * Boxed Long so that it stays null when no owning process is found.
         */
        public @Type(ResultFieldMetadata.Type.ID) Long processId;

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("success", success)
                    .add("listenAddress", listenAddress)
                    .add("processId", processId)
                    .toString();
        }
    }
}
