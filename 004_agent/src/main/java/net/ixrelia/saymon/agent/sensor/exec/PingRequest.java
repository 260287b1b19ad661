/*
 * Ping task parameters read from a payload; Lombok @Data supplies the accessors, such as
 * getTimeout, that the ping sensor uses.
 */
package net.ixrelia.saymon.agent.sensor.exec;

import java.time.Duration;

import lombok.Data;
import net.ixrelia.saymon.agent.Constants;
import net.ixrelia.saymon.agent.dto.AgentTaskPayloadDto;
import net.ixrelia.saymon.agent.task.SensorRequest;
import net.ixrelia.saymon.agent.validation.Positive;
import net.sf.oval.constraint.NotBlank;
import net.sf.oval.constraint.NotNull;

@Data
public class PingRequest implements SensorRequest {
    @NotNull
    @NotBlank
    private final String host;

    private final String srcInterface;

    @Positive
    private final int packetsCount;

    @NotNull
    @Positive
    private final Duration timeout;

    public PingRequest(AgentTaskPayloadDto dto) {
        // A missing host stays null, so @NotNull rejects it during validation; srcInterface is
        // optional and may stay null.
        this.host = dto.getStringField("host").orElse(null);
        this.srcInterface = dto.getStringField("srcInterface").orElse(null);
        // Defaults: 4 packets and the PING_DEFAULT_TIMEOUT duration.
        this.packetsCount = dto.getIntegerField("packetsCount").orElse(4);
        this.timeout = dto.getDurationField("timeout").orElse(Constants.Sensor.PING_DEFAULT_TIMEOUT);
    }
}
