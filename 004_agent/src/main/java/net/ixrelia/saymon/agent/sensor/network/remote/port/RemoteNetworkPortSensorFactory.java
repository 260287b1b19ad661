/*
 * Chooses and builds the sensor for a remote port probe. createSensor reads the request's protocol
 * and returns a TCP or UDP sensor bound to that request. RemotePortSensorReading is the result
 * object that both sensors fill in and return. The factory keeps no state and publishes no result
 * metadata.
 */
package net.ixrelia.saymon.agent.sensor.network.remote.port;

import com.google.common.base.MoreObjects;

import java.util.Optional;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Sensor for inspecting remote host through network. Can be either using TCP or UDP.
 */
@SuppressWarnings("ClassCanBeRecord")
@Component
public class RemoteNetworkPortSensorFactory implements SensorFactory<RemoteNetworkPortRequest> {

    @Override
    public Sensor createSensor(@Nullable final RemoteNetworkPortRequest payload) {
        // This check runs only when assertions are enabled.
        assert payload != null;

        // Upper-casing makes the match ignore case, so "udp" picks the UDP sensor; any other value
        // reaches the IllegalStateException below.
        final String protocolUpper = payload.getProtocol().toUpperCase();

        if ("TCP".equals(protocolUpper)) return new RemotePortTcpSensor(payload);
        else if ("UDP".equals(protocolUpper)) return new RemotePortUdpSensor(payload);

        throw new IllegalStateException("Unknown protocol.");
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.REMOTE_NETWORK_PORT;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        return Optional.empty();
    }

    @SuppressWarnings("RedundantFieldInitialization")
    public static class RemotePortSensorReading implements BaseSensorReading {

        /**
         * The fields start in the failure state with no message and no response; each sensor sets
         * them directly before returning the object.
         */
        public boolean success = false;
        public String errorMessage = null;
        public String responseText = null;

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("success", success)
                    .add("errorMessage", errorMessage)
                    .add("responseText", responseText)
                    .toString();
        }

    }

}
