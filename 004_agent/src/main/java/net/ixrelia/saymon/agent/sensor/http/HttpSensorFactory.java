/*
 * Registers the HTTP request sensor type. It creates one HttpSensor per task payload and describes
 * the reading's fields so results can be typed and their change rates known.
 */
package net.ixrelia.saymon.agent.sensor.http;

import com.google.common.base.MoreObjects;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Provides HTTP request and response timing measurement.
 */
@Component
public class HttpSensorFactory implements SensorFactory<HttpSensorRequest> {

    @Override
    public Sensor createSensor(@Nullable final HttpSensorRequest payload) {
        // Despite the annotation, a null payload is rejected here with a NullPointerException.
        return new HttpSensor(Objects.requireNonNull(payload));
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.HTTP_REQUEST;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        // The metadata is derived from the reading class, so changing its fields changes the
        // described result.
        return Optional.of(ResultMetadata.fromClass(HttpRequestSensorReading.class));
    }

    /**
     * Mutable result that HttpSensor fills in. Timings are in milliseconds, and responseTimeMs is
     * the sum of the header and body phases.
     */
    public static class HttpRequestSensorReading implements BaseSensorReading {
        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        public int statusCode;
        public String statusText;
        public Map<String, String> headers;
        public String body;

        /**
         * Timings are marked as changing on every reading, while the status code changes only
         * sometimes.
         */
        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
        public long responseTimeResponseMs;
        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
        public long responseTimeBodyMs;
        @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
        public long responseTimeMs;

        @Override
        public String toString() {
            // Headers and body are left out, which keeps log lines short.
            return MoreObjects.toStringHelper(this)
                    .add("statusCode", statusCode)
                    .add("statusText", statusText)
                    .add("responseTimeMs", responseTimeMs)
                    .toString();
        }
    }
}
