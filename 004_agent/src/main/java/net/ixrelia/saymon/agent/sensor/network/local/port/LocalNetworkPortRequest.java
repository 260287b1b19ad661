/*
 * Holds the protocol and port read from a task payload. Missing keys become null rather than
 * failing construction, so the OVal constraints on the fields report them when the request is
 * validated.
 */
package net.ixrelia.saymon.agent.sensor.network.local.port;

import lombok.Data;

import net.ixrelia.saymon.agent.dto.AgentTaskPayloadDto;
import net.ixrelia.saymon.agent.task.SensorRequest;
import net.ixrelia.saymon.agent.validation.NetworkPort;
import net.sf.oval.constraint.MemberOf;
import net.sf.oval.constraint.NotNull;

/**
 * A local port to look up: which process owns it and, for TCP, the address it listens on.
 */
@Data
public class LocalNetworkPortRequest implements SensorRequest {

    /**
     * Matched ignoring case, so "tcp" passes, but the stored text keeps the case it was given.
     */
    @NotNull
    @MemberOf(value = {"TCP", "UDP"}, ignoreCase = true)
    private final String protocol;

    @NotNull
    @NetworkPort
    private final Integer port;

    public LocalNetworkPortRequest(AgentTaskPayloadDto dto) {
        this.protocol = dto.getStringField("protocol").orElse(null);
        this.port = dto.getIntegerField("port").orElse(null);
    }
}
