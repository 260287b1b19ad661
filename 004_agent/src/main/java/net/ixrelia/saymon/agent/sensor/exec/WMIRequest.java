/*
 * Gives the WMI task type a SensorRequest built from its payload; the constructor keeps nothing,
 * so every payload yields the same empty request.
 */
package net.ixrelia.saymon.agent.sensor.exec;

import net.ixrelia.saymon.agent.dto.AgentTaskPayloadDto;
import net.ixrelia.saymon.agent.task.SensorRequest;

/**
 * Payload of the WMI task type. No sensor is implemented for it, so it reads nothing from the
 * payload; SensorRegistry answers the task with its "No sensor factory implemented" error.
 */
public class WMIRequest implements SensorRequest {

    public WMIRequest(AgentTaskPayloadDto dto) {
    }
}
