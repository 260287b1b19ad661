/*
 * Spring component that builds a process sensor for each process request, giving it the runtime's
 * Sigar guard and the request's query. Unlike the network factory, it publishes result metadata
 * derived from the ProcessInfoSensorReading class.
 */
package net.ixrelia.saymon.agent.sensor.process;

import java.util.Optional;

import net.ixrelia.saymon.agent.dto.result.ProcessInfoSensorReading;
import net.ixrelia.saymon.agent.os.OSRuntime;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.springframework.stereotype.Component;

@Component
public class ProcessInfoSensorFactory implements SensorFactory<ProcessInfoRequest> {

    private final OSRuntime osRuntime;

    @Override
    public Sensor createSensor(final ProcessInfoRequest payload) {
        // A new sensor is built for each request; Validate in its constructor rejects a null or
        // blank query here, before any Sigar call.
        return new ProcessInfoSensor(osRuntime.sigarGuard(), payload.getProcessQuery());
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.PROCESS_INFO;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        return Optional.of(ResultMetadata.fromClass(ProcessInfoSensorReading.class));
    }

    public ProcessInfoSensorFactory(final OSRuntime osRuntime) {
        this.osRuntime = osRuntime;
    }

}
