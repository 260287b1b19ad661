/*
 * Registers the FTP sensor type as a Spring component: it reports the FTP task type, builds an
 * FTPSensor for each non-null request, and publishes result metadata built from the
 * FtpSensorReading class. FtpSensorReading is the value object that FTPSensor fills field by
 * field. Its annotations describe each field's kind and how often it is expected to change.
 */
package net.ixrelia.saymon.agent.sensor.ftp;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class FTPSensorFactory implements SensorFactory<FTPRequest> {

    @Override
    public Sensor createSensor(@Nullable FTPRequest ftpRequest) {
        // Validate.notNull throws NullPointerException for a null request, so a sensor is never
        // built without settings.
        return new FTPSensor(Validate.notNull(ftpRequest));
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.FTP;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        return Optional.of(ResultMetadata.fromClass(FtpSensorReading.class));
    }

    /**
     * Fields are package-private so FTPSensor, in the same package, can set them directly. A
     * reading created with the no-argument constructor and left unset has all fields null, which
     * is what an empty or fully filtered listing yields.
     */
    public static class FtpSensorReading implements BaseSensorReading {

        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        Integer count;
        /**
         * Sum of the counted entry sizes in bytes, with directories included at their walked size
         * when directory sizing is on.
         */
        @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        Long totalSize;
        @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        Long maxSize;
        @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        Long minSize;
        /**
         * Epoch milliseconds of the oldest and newest modification times among the counted
         * entries.
         */
        @Type(ResultFieldMetadata.Type.TIMESTAMP)
        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        Long firstModified;
        @Type(ResultFieldMetadata.Type.TIMESTAMP)
        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        Long lastModified;
        /**
         * Holds only the key "names", mapped to the entry names in listing order, when name
         * listing was requested.
         */
        @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
        Map<String, List> content;

        public Integer getCount() {
            return count;
        }

        public Long getTotalSize() {
            return totalSize;
        }

        public Long getMaxSize() {
            return maxSize;
        }

        public Long getMinSize() {
            return minSize;
        }

        public Long getFirstModified() {
            return firstModified;
        }

        public Long getLastModified() {
            return lastModified;
        }

        public Map<String, List> getContent() {
            return content;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("count", count)
                    .add("totalSize", totalSize)
                    .add("maxSize", maxSize)
                    .add("minSize", minSize)
                    .add("firstModified", firstModified)
                    .add("lastModified", lastModified)
                    .add("content", content)
                    .toString();
        }

    }

}
