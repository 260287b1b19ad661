/*
 * Collects what parsePing reads from one ping run's summary, plus the exit code and error used to
 * judge the run. The annotations describe each published value.
 */
package net.ixrelia.saymon.agent.os.command;

import lombok.Data;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;

/**
 * The summary of a ping run. Round-trip times are in milliseconds and are null when no reply
 * came. exitCode and error are transient: they decide success and are not published.
 */
@Data
public class PingCommandResult implements BaseSensorReading {

    private String host;

    /**
     * 0 when no packet summary line was found.
     */
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private int packetsTransmitted;

    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private int packetsReceived;

    /**
     * 100 when no loss figure was found.
     */
    @Type(ResultFieldMetadata.Type.PERCENTILE)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private double packetLoss;

    /**
     * Boxed, so a missing value stays null instead of reading as 0 ms.
     */
    @Type(ResultFieldMetadata.Type.DURATION)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private Double rttMin;

    @Type(ResultFieldMetadata.Type.DURATION)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private Double rttAvg;

    @Type(ResultFieldMetadata.Type.DURATION)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private Double rttMax;

    /**
     * Also null when the summary gives only three round-trip values.
     */
    @Type(ResultFieldMetadata.Type.DURATION)
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private Double rttMdev;

    /**
     * Lombok's generated equals and hashCode skip transient fields, so two results that differ
     * only in exitCode or error compare equal.
     */
    private transient int exitCode;

    /**
     * The command's error output when it failed, otherwise null.
     */
    private transient String error;
}
