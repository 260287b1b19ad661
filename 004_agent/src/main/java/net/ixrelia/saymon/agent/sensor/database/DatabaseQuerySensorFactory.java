/*
 * Spring component that registers the database-query sensor: it maps the DATABASE_QUERY task type
 * to DatabaseQueryRequest, builds one sensor per request and declares no result metadata.
 */
package net.ixrelia.saymon.agent.sensor.database;

import java.util.Optional;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.springframework.stereotype.Component;

@Component
public class DatabaseQuerySensorFactory implements SensorFactory<DatabaseQueryRequest> {
    @Override
    public Sensor createSensor(DatabaseQueryRequest payload) {
        // A blank URL or query makes this call throw, because the sensor constructor validates
        // both.
        return new DatabaseQuerySensor(payload);
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.DATABASE_QUERY;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        return Optional.empty();
    }
}
