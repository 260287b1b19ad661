/*
 * Builds an SnmpSensor for each SNMP_GET task and declares no result metadata. Before each sensor
 * is made, it registers MD5 and SHA authentication with SNMP4J's process-wide SecurityProtocols
 * singleton.
 */
package net.ixrelia.saymon.agent.sensor.snmp;

import java.util.Optional;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.Nullable;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.SecurityProtocols;
import org.springframework.stereotype.Component;

@Component
public class SnmpSensorFactory implements SensorFactory<SnmpRequest> {

    @Override
    public Sensor createSensor(final @Nullable SnmpRequest payload) {
        // Runs on every call, before the sensor exists; Validate.notNull then throws a
        // NullPointerException when the payload is null.
        SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthMD5());
        SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthSHA());
        return new SnmpSensor(Validate.notNull(payload));
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.SNMP_GET;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        return Optional.empty();
    }
}
