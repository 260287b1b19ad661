/*
 * Marker type for the per-type payloads that SensorTaskType builds from a task DTO.
 */
package net.ixrelia.saymon.agent.task;

public interface SensorRequest {
}
