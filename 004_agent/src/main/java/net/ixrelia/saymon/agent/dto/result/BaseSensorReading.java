package net.ixrelia.saymon.agent.dto.result;

/**
 * Marker type for the objects a sensor returns as readings. Gson serializes their fields.
 */
public interface BaseSensorReading {
}
