/*
 * Spring component that builds the sensor for BINARY_PROTOCOL tasks, choosing a TCP or UDP sensor
 * from the request's transport, compared case-insensitively. One default-configured Gson instance
 * is shared by every sensor it creates.
 */
package net.ixrelia.saymon.agent.sensor.binary;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.task.SensorTaskType;
import net.sf.oval.constraint.exclusion.Nullable;

import org.apache.commons.lang3.Validate;
import org.springframework.stereotype.Component;

@Component
public class BinaryProtocolSensorFactory implements SensorFactory<BinaryProtocolRequest> {

    private static final Gson gson = createGson();
    private static Gson createGson() {
        return new GsonBuilder()
                .create();
    }

    @Override
    public Sensor createSensor(@Nullable BinaryProtocolRequest payload) {
        // Checked only with assertions enabled; otherwise a null payload fails with
        // NullPointerException at getTransport.
        assert payload != null;

        String transportUpper = payload.getTransport().toUpperCase();
        if ("TCP".equals(transportUpper)) {
            return new BinaryProtocolTcpSensor(Validate.notNull(payload), gson);
        } else if ("UDP".equals(transportUpper)) {
            return new BinaryProtocolUdpSensor(Validate.notNull(payload), gson);
        } else {
            // Transports other than TCP and UDP fail here, before any connection is attempted.
            throw new IllegalStateException("Unknown protocol: " + transportUpper );
        }
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.BINARY_PROTOCOL;
    }
}
