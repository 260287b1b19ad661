/*
 * Spring component that builds memory sensors for RAM tasks and describes their result shape.
 * createSensor ignores its payload and returns a new MemorySensor on each call, backed by the
 * proxy from the injected OSRuntime. getResultMetadata derives the field description from
 * MemorySensorReading by reflection.
 */
package net.ixrelia.saymon.agent.sensor.memory;

import java.util.Optional;

import net.ixrelia.saymon.agent.dto.result.MemorySensorReading;
import net.ixrelia.saymon.agent.os.OSRuntime;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class MemorySensorFactory implements SensorFactory<Void> {

    private final OSRuntime osRuntime;

    @Override
    public Sensor createSensor(@Nullable Void payload) {
        return new MemorySensor(osRuntime.sigarProxy());
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.RAM;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        return Optional.of(ResultMetadata.fromClass(MemorySensorReading.class));
    }

    public MemorySensorFactory(OSRuntime osRuntime) {
        this.osRuntime = osRuntime;
    }
}
