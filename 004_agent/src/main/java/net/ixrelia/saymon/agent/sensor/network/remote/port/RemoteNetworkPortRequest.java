/*
 * Turns an agent task payload into a fixed description of a remote port probe: protocol, host,
 * port, timeout and optional bytes to send. The OVal annotations declare the limits a validator
 * checks. The constructor itself checks nothing, so protocol, host and port are null when their
 * fields are absent. The TCP and UDP sensors read the request through its getters, and getTestData
 * gives each caller its own copy of the bytes.
 */
package net.ixrelia.saymon.agent.sensor.network.remote.port;

import com.google.common.base.MoreObjects;

import java.time.Duration;
import java.util.Arrays;
import java.util.Objects;

import net.ixrelia.saymon.agent.dto.AgentTaskPayloadDto;
import net.ixrelia.saymon.agent.task.SensorRequest;
import net.ixrelia.saymon.agent.validation.NetworkPort;
import net.ixrelia.saymon.agent.validation.Positive;
import net.sf.oval.constraint.MemberOf;
import net.sf.oval.constraint.NotBlank;
import net.sf.oval.constraint.NotNull;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"WeakerAccess", "unused"})
public class RemoteNetworkPortRequest implements SensorRequest {

    // (TCP or UDP)
    @NotNull
    @MemberOf({"TCP", "UDP"})
    private final String protocol;

    @NotNull
    @NotBlank
    private final String remoteHost;

    @NotNull
    @NetworkPort
    private final Integer remotePort;

    @NotNull
    @Positive
    private final Duration timeout;

    // Null when the payload has no textData field; the TCP sensor then only connects, while the
    // UDP sensor sends a fixed probe instead.
    private final byte[] testData;

    public RemoteNetworkPortRequest(final AgentTaskPayloadDto dto) {
        this.protocol = dto.getStringField("protocol").orElse(null);
        this.remoteHost = dto.getStringField("host").orElse(null);
        this.remotePort = dto.getIntegerField("port").orElse(null);
        // Unlike the other fields, the timeout falls back to 30 seconds when absent, so it is
        // never null here.
        this.timeout = dto.getDurationField("timeout").orElse(Duration.ofSeconds(30));
        // The text is encoded with the platform default charset, so the bytes sent for non-ASCII
        // text depend on the host running the agent.
        this.testData = dto.getStringField("textData").map(String::getBytes).orElse(null);
    }

    @Nullable
    public byte[] getTestData() {
        // Returns a copy, so a sensor cannot change the request's bytes, which also feed equals
        // and hashCode.
        return testData != null ? Arrays.copyOf(testData, testData.length) : null;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final RemoteNetworkPortRequest that = (RemoteNetworkPortRequest) o;
        // Arrays.equals compares the bytes by content, so two requests built from the same payload
        // are equal even though each holds its own array.
        return Objects.equals(protocol, that.protocol)
                && Objects.equals(remoteHost, that.remoteHost)
                && Objects.equals(remotePort, that.remotePort)
                && Objects.equals(timeout, that.timeout)
                && Arrays.equals(testData, that.testData);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(protocol, remoteHost, remotePort, timeout);
        // Arrays.hashCode mixes in the byte content and gives 0 for null, which matches the
        // content comparison in equals.
        result = 31 * result + Arrays.hashCode(testData);
        return result;
    }

    @Override
    public String toString() {
        // The test bytes are left out of this text; only the four scalar fields appear.
        return MoreObjects.toStringHelper(this)
                .add("protocol", protocol)
                .add("remoteHost", remoteHost)
                .add("remotePort", remotePort)
                .add("timeout", timeout)
                .toString();
    }

    public String getProtocol() {
        return protocol;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public Integer getRemotePort() {
        return remotePort;
    }

    public Duration getTimeout() {
        return timeout;
    }

}
