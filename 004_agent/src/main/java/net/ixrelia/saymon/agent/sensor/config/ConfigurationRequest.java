/*
 * Gives the CONFIG_FILE task type a request object that holds no data.
 */
package net.ixrelia.saymon.agent.sensor.config;

import net.ixrelia.saymon.agent.dto.AgentTaskPayloadDto;
import net.ixrelia.saymon.agent.task.SensorRequest;

/**
 * Payload of the CONFIG_FILE task type. No sensor is implemented for it, so it reads nothing from the
 * payload; SensorRegistry answers the task with its "No sensor factory implemented" error.
 */
public class ConfigurationRequest implements SensorRequest {

    /**
     * The payload is ignored, so every payload, even an empty one, gives the same request.
     */
    public ConfigurationRequest(AgentTaskPayloadDto dto) {
    }
}
