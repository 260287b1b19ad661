/*
 * Holds one memory usage sample, tagged by memoryType as MEM, SWAP or TOTAL. Field annotations
 * describe each value's kind and how often it changes, and Lombok generates the accessors.
 */
package net.ixrelia.saymon.agent.dto.result;

import lombok.Data;

import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;

/**
 * Usage of one kind of memory, in bytes; percentUsed is 0 to 100.
 */
@Data
public class MemorySensorReading implements BaseSensorReading {

    public enum MemoryType { MEM, SWAP, TOTAL }

    private MemoryType memoryType;

    /**
     * Only the total is marked SOMETIMES; the used, available and percentage values are all marked
     * ALWAYS.
     */
    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private long bytesTotal;

    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private long bytesUsed;

    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private long bytesAvailable;

    @Type(ResultFieldMetadata.Type.PERCENTILE)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private double percentUsed;
}
