/*
 * Holds the settings of one binary-protocol probe, read key by key from an AgentTaskPayloadDto.
 * Missing keys become null, except timeout, which falls back to a default constant, and
 * responsePort, which falls back to 0. The OVal annotations state the limits, but this class does
 * not check them itself. Lombok supplies getters and value equality over all seven fields.
 */
package net.ixrelia.saymon.agent.sensor.binary;

import com.google.common.base.MoreObjects;

import java.time.Duration;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import net.ixrelia.saymon.agent.Constants;
import net.ixrelia.saymon.agent.dto.AgentTaskPayloadDto;
import net.ixrelia.saymon.agent.task.SensorRequest;
import net.ixrelia.saymon.agent.validation.Positive;
import net.sf.oval.constraint.MemberOf;
import net.sf.oval.constraint.NotBlank;
import net.sf.oval.constraint.NotNull;

@Getter
@EqualsAndHashCode
public class BinaryProtocolRequest implements SensorRequest {

    /**
     * Selects the sensor class; the factory compares it after upper-casing.
     */
    @NotNull @MemberOf({"TCP", "UDP"})
    private final String transport;

    @NotNull @NotBlank
    private final String host;

    @NotNull
    private final Integer port;

    /**
     * Request bytes as hex pairs, e.g. 2f:af; the sensors reject other formats before connecting.
     */
    @NotNull @NotBlank
    private final String data;

    @NotNull @Positive
    private final Duration timeout;

    /**
     * JSON array of alternative branches, each an array of field descriptions.
     */
    @NotNull @NotBlank
    private final String parseParams;

    @NotNull
    private final Integer responsePort;

    public BinaryProtocolRequest(AgentTaskPayloadDto payloadDto) {
        this.transport = payloadDto.getStringField("transport").orElse(null);
        this.host = payloadDto.getStringField("host").orElse(null);
        this.port = payloadDto.getIntegerField("port").orElse(null);
        this.data = payloadDto.getStringField("data").orElse(null);
        this.timeout = payloadDto.getDurationField("timeout").orElse(Constants.Sensor.DEFAULT_BINARY_PROTOCOL_TIMEOUT);
        this.parseParams = payloadDto.getStringField("parseParams").orElse(null);
        // 0 lets the UDP sensor bind any free local port.
        this.responsePort = payloadDto.getIntegerField("responsePort").orElse(0);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("transport", transport)
                .add("host", host)
                .add("port", port)
                .add("data", data)
                .add("timeout", timeout)
                .add("parseParams", parseParams)
                .add("responsePort", responsePort)
                .toString();
    }
}
