/*
 * Contract for a probe that yields its readings on demand or fails with SensorException.
 */
package net.ixrelia.saymon.agent.sensor;

public interface Sensor {
    Object getReadings() throws SensorException;
}
