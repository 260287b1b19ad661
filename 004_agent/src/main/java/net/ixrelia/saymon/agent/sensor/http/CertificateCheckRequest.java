/*
 * Builds a certificate-check sensor request from an agent task payload. It reads the target URL,
 * an optional proxy with its own authentication, and a comma-separated list of allowed SSL
 * protocols into final fields.
 */
package net.ixrelia.saymon.agent.sensor.http;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Data;

import net.ixrelia.saymon.agent.dto.AgentTaskPayloadDto;
import net.ixrelia.saymon.agent.task.Authentication;
import net.ixrelia.saymon.agent.task.SensorRequest;

@Data
public class CertificateCheckRequest implements SensorRequest {

    @Nonnull
    private final String endpoint;
    private final boolean proxyEnabled;
    private final String proxyUrl;
    private final Authentication proxyAuth;
    private final Collection<String> sslSupportedProtocols;

    public CertificateCheckRequest(final AgentTaskPayloadDto dto) {
        // The url field is mandatory, so a payload without it fails construction with a
        // NullPointerException.
        this.endpoint = Objects.requireNonNull(dto.getStringField("url").orElse(null));
        // Entries are trimmed and blanks are dropped, so " TLSv1.2, ,TLSv1.3" gives [TLSv1.2,
        // TLSv1.3]. A missing field gives an empty list.
        this.sslSupportedProtocols = dto.getStringField("sslSupportedProtocols")
                .map(s -> s.split(","))
                .map(a -> Stream.of(a).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList()))
                .orElse(Collections.emptyList());
        this.proxyEnabled = dto.getBooleanField("proxyEnabled").orElse(false);
        this.proxyUrl = dto.getStringField("proxyUrl").orElse(null);
        // Proxy credentials are built only when proxyAuth is present, and identity, secret and
        // workstation may each be null. Without proxyAuth the empty Authentication is used.
        this.proxyAuth = dto.getStringField("proxyAuth")
                .map(httpAuth -> {
                    String identity = dto.getStringField("proxyAuthIdentity").orElse(null);
                    String secret = dto.getStringField("proxyAuthSecret").orElse(null);
                    String workstation = dto.getStringField("proxyWorkstation").orElse(null);
                    return new Authentication(httpAuth, identity, secret, workstation);
                }).orElse(Authentication.empty());
    }
}
