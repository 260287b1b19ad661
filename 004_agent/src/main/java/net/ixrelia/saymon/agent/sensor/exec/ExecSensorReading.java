/*
 * Holds an immutable record of one command run, exposed through Lombok-generated getters and
 * toString.
 */
package net.ixrelia.saymon.agent.sensor.exec;

import lombok.Getter;
import lombok.ToString;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;

/**
 * What a command left: its exit code and its whole output, decoded in the console charset.
 */
@Getter
@ToString
public class ExecSensorReading implements BaseSensorReading {

    /**
     * All three fields are marked SOMETIMES and are set only by the constructor; there are no
     * setters.
     */
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private final int exitCode;

    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private final String stdout;

    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private final String stderr;

    /**
     * The strings are stored as given, so a null output stays null.
     */
    public ExecSensorReading(int exitCode, String stdout, String stderr) {
        this.exitCode = exitCode;
        this.stdout = stdout;
        this.stderr = stderr;
    }
}
