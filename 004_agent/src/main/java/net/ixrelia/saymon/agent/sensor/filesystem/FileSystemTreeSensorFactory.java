/*
 * Spring component that supplies file system tree sensors for FILE_SYSTEM_TREE tasks. It builds
 * one sensor per request and describes the result fields from the annotations on
 * FileSystemReadings.
 */
package net.ixrelia.saymon.agent.sensor.filesystem;

import java.util.Objects;
import java.util.Optional;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class FileSystemTreeSensorFactory implements SensorFactory<FileSystemTreeRequest> {

    @Override
    public Sensor createSensor(@Nullable FileSystemTreeRequest payload) {
        // The parameter is marked nullable, but a null request is rejected here with
        // NullPointerException instead of failing later in getReadings.
        return new FileSystemTreeSensor(Objects.requireNonNull(payload));
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.FILE_SYSTEM_TREE;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        // The metadata is read from the fields and annotations of the readings class.
        return Optional.of(ResultMetadata.fromClass(FileSystemTreeSensor.FileSystemReadings.class));
    }
}
