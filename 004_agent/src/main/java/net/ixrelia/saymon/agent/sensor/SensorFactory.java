/*
 * Per-task-type sensor builder: turns a possibly null typed payload into a Sensor, reports the
 * task type it serves, and by default declares no result metadata.
 */
package net.ixrelia.saymon.agent.sensor;

import java.util.Optional;

import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.jetbrains.annotations.Nullable;

public interface SensorFactory<T> {

    Sensor createSensor(@Nullable T payload);

    SensorTaskType getTaskType();

    default Optional<ResultMetadata> getResultMetadata() {
        return Optional.empty();
    }
}
