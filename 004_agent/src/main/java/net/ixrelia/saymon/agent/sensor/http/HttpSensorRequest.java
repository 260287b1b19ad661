/*
 * Builds an immutable HTTP sensor request from a task payload. The constructor reads each named
 * field from AgentTaskPayloadDto, fills in defaults for absent ones and groups credentials into
 * Authentication objects. The constraint annotations on the fields declare what a valid request
 * must hold. Lombok @Data supplies the getters, equals, hashCode and toString.
 */
package net.ixrelia.saymon.agent.sensor.http;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Data;
import net.ixrelia.saymon.agent.Constants;
import net.ixrelia.saymon.agent.dto.AgentTaskPayloadDto;
import net.ixrelia.saymon.agent.task.Authentication;
import net.ixrelia.saymon.agent.task.SensorRequest;
import net.ixrelia.saymon.agent.validation.Positive;
import net.sf.oval.constraint.MemberOf;
import net.sf.oval.constraint.NotBlank;
import net.sf.oval.constraint.NotNull;

@Data
public class HttpSensorRequest implements SensorRequest {

    /**
     * Sets how the response body is parsed. AUTO is the result when neither forceParse nor
     * convertXmlToJson is given.
     */
    public enum ForceParse { AUTO, XML, JSON}

    @NotNull
    @NotBlank
    private final String httpRequestUrl;
    @NotNull
    @MemberOf(value = {"GET", "HEAD", "DELETE", "POST", "PUT", "PATCH"})
    private final String httpRequestMethod;
    @NotNull
    private final Map<String, String> httpRequestHeaders;
    private final String httpRequestBody;
    /**
     * This is a Boolean rather than a boolean, so an absent field stays null and can be told apart
     * from an explicit false.
     */
    private final Boolean includeResponseBody;
    private final ForceParse forceParse;
    @NotNull
    @Positive
    private final Duration timeout;

    @NotNull
    private final Authentication auth;

    private final boolean proxyEnabled;
    @NotBlank
    private final String proxyUrl;
    private final Authentication proxyAuth;

    private final boolean sslAllowUntrusted;
    private final Collection<String> sslSupportedProtocols;

    public HttpSensorRequest(AgentTaskPayloadDto payloadDto) {
        httpRequestUrl = payloadDto.getStringField("httpRequestUrl").orElse(null);
        httpRequestMethod = payloadDto.getStringField("httpRequestMethod").orElse(null);
        // Absent headers become an empty map, so the @NotNull on httpRequestHeaders is met. The
        // wrapper also makes the stored map read-only.
        httpRequestHeaders = Collections.unmodifiableMap(payloadDto.getStringMapField("httpRequestHeaders").orElse(Collections.emptyMap()));
        httpRequestBody = payloadDto.getStringField("httpRequestBody").orElse(null);
        includeResponseBody = payloadDto.getBooleanField("includeResponseBody").orElse(null);
        boolean convertXmlToJson = payloadDto.getBooleanField("convertXmlToJson").orElse(false);
        // An explicit forceParse always wins. Otherwise convertXmlToJson picks XML when true, and
        // AUTO when false or missing.
        forceParse = payloadDto.getEnumField("forceParse", ForceParse.class).orElse(convertXmlToJson ? ForceParse.XML : ForceParse.AUTO);
        // A missing timeout falls back to the agent-wide default in Constants.Sensor.
        timeout = payloadDto.getDurationField("timeout").orElse(Constants.Sensor.DEFAULT_HTTP_REQUEST_TIMEOUT);
        // Identity, secret and workstation are read only when httpAuth is present. Otherwise
        // Authentication.empty() keeps auth non-null, as its @NotNull requires.
        auth = payloadDto.getStringField("httpAuth").map(httpAuth -> {
            String identity = payloadDto.getStringField("httpAuthIdentity").orElse(null);
            String secret = payloadDto.getStringField("httpAuthSecret").orElse(null);
            String workstation = payloadDto.getStringField("httpAuthWorkstation").orElse(null);
            return new Authentication(httpAuth, identity, secret, workstation);
        }).orElse(Authentication.empty());
        sslAllowUntrusted = payloadDto.getBooleanField("sslAllowUntrusted").orElse(false);
        proxyEnabled = payloadDto.getBooleanField("proxyEnabled").orElse(false);
        proxyUrl = payloadDto.getStringField("proxyUrl").orElse(null);
        // Follows the same pattern as auth, keyed by proxyAuth, but the workstation is read from
        // the proxyWorkstation field.
        proxyAuth = payloadDto.getStringField("proxyAuth").map(httpAuth ->{
            String identity = payloadDto.getStringField("proxyAuthIdentity").orElse(null);
            String secret = payloadDto.getStringField("proxyAuthSecret").orElse(null);
            String workstation = payloadDto.getStringField("proxyWorkstation").orElse(null);
            return new Authentication(httpAuth, identity, secret, workstation);
        }).orElse(Authentication.empty());
        // Splits a comma-separated list, trims each entry and drops blank ones. For example, "
        // TLSv1.2, ,TLSv1.3" gives [TLSv1.2, TLSv1.3], and a missing field gives an empty list.
        sslSupportedProtocols = payloadDto.getStringField("sslSupportedProtocols")
                .map(s -> s.split(","))
                .map(a -> Stream.of(a)
                        .map(String::trim)
                        .filter(s -> !s.isEmpty())
                        .collect(Collectors.toList())
                ).orElse(Collections.emptyList());
    }
}
