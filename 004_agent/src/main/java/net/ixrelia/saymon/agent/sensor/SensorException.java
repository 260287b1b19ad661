/*
 * Unchecked error for sensor failures, built from either an underlying cause or a plain message.
 */
package net.ixrelia.saymon.agent.sensor;

import org.jetbrains.annotations.NotNull;

/**
 * Sensor execution errors.
 */
public class SensorException extends RuntimeException {
    public SensorException(@NotNull Throwable cause) {
        super(cause);
    }

    public SensorException(String msg) {
        super(msg);
    }
}
