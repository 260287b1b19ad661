/*
 * Carries one process sample. Each field is annotated with its kind (ID, byte quantity, timestamp,
 * duration, percentage or list) and with how often it changes. Lombok generates the getters,
 * setters, equals and toString. A field that is never set keeps Java's default: zero, null or the
 * zero character.
 */
package net.ixrelia.saymon.agent.dto.result;

import lombok.Data;

import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;

/**
 * One process as Sigar reports it. Times are milliseconds: lastTime and startTime since the epoch,
 * the CPU times and uptime as durations. percentCpu is 100 for one fully used CPU.
 */
@Data
public class ProcessInfoSensorReading implements BaseSensorReading {

    /**
     * processId, parentId, name, tty, arguments and startTime are all marked NEVER; only the
     * memory, CPU and time figures are marked ALWAYS.
     */
    @Type(ResultFieldMetadata.Type.ID)
    @ChangeRate(ResultFieldMetadata.ChangeRate.NEVER)
    private long processId;

    @ChangeRate(ResultFieldMetadata.ChangeRate.NEVER)
    private String name;

    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private int nice;

    @Type(ResultFieldMetadata.Type.ID)
    @ChangeRate(ResultFieldMetadata.ChangeRate.NEVER)
    private long parentId;

    /**
     * A single status character, as Sigar gives it.
     */
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private char state;

    @ChangeRate(ResultFieldMetadata.ChangeRate.NEVER)
    private int tty;

    /**
     * The command line split into its arguments and typed LIST. The generated setter stores the
     * array it is given.
     */
    @Type(ResultFieldMetadata.Type.LIST)
    @ChangeRate(ResultFieldMetadata.ChangeRate.NEVER)
    private String[] arguments;

    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private long bytesVirtual;

    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private long bytesResident;

    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private long bytesShared;

    /**
     * lastTime and startTime are points in time and are marked TIMESTAMP, whereas the CPU times
     * and uptime are lengths and are marked DURATION.
     */
    @Type(ResultFieldMetadata.Type.TIMESTAMP)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private long lastTime;

    @Type(ResultFieldMetadata.Type.TIMESTAMP)
    @ChangeRate(ResultFieldMetadata.ChangeRate.NEVER)
    private long startTime;

    @Type(ResultFieldMetadata.Type.DURATION)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private long userCpu;

    @Type(ResultFieldMetadata.Type.DURATION)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private long systemCpu;

    @Type(ResultFieldMetadata.Type.DURATION)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private long totalCpu;

    /**
     * Not capped at 100: a process keeping two CPUs fully busy gives 200.
     */
    @Type(ResultFieldMetadata.Type.PERCENTILE)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private double percentCpu;

    @Type(ResultFieldMetadata.Type.DURATION)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private long uptime;
}
