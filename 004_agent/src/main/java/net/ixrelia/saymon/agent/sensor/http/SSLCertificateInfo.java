/*
 * Holds the details of a TLS certificate together with an HTTP status code, as read-only values
 * assembled through the Lombok builder and exposed by getters.
 */
package net.ixrelia.saymon.agent.sensor.http;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class SSLCertificateInfo {
    private final String sslProtocol;
    private final int version;
    private final String serialNumber;
    private final String issuer;
    private final String subject;
    private final String notBefore;
    private final String notAfter;
    private final String subjectAltNames;
    private final int daysUntilExpiration;
    private final int httpStatus;
}
