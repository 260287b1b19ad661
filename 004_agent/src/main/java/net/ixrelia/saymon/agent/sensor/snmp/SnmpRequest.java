/*
 * Holds the settings of one SNMP-sensor task, read once from an AgentTaskPayloadDto in the
 * constructor and never changed afterwards. Each field comes from a named payload key, and a
 * missing key becomes null, an empty OID list, a chunk size of 0 or false. The space-separated
 * "oid" value is split into separate OIDs. A trailing dot on an OID is kept, and SnmpSensor reads
 * it as a walk request. Equality and hashing cover every field, while toString leaves out the
 * secrets.
 */
package net.ixrelia.saymon.agent.sensor.snmp;

import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.ixrelia.saymon.agent.dto.AgentTaskPayloadDto;
import net.ixrelia.saymon.agent.task.SensorRequest;
import net.sf.oval.constraint.Max;
import net.sf.oval.constraint.MemberOf;
import net.sf.oval.constraint.Min;
import net.sf.oval.constraint.NotBlank;
import net.sf.oval.constraint.NotNull;
import net.sf.oval.constraint.Size;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable model for SNMP-sensor request.
 */
public class SnmpRequest implements SensorRequest {

    /**
     * OVal constraint annotations; they only take effect where an OVal validator is run over the
     * object.
     */
    @NotBlank
    private final String host;

    /**
     * A null port, from a missing key, is replaced by SnmpSensor with the library's default
     * command-responder port.
     */
    @Min(1)
    @Max(65535)
    private final Integer port;

    /**
     * OIDs in payload order; an entry ending in "." asks for a subtree walk instead of a single
     * GET.
     */
    @NotNull
    @NotBlank
    @Size(min = 1)
    private final List<String> oidList;

    /**
     * Used only for v1/v2c targets; SnmpSensor falls back to "public" when it is null.
     */
    private final String community;

    /**
     * SnmpSensor matches these exact, case-sensitive strings; null or anything else, such as "2C",
     * is sent as v1.
     */
    @MemberOf({"1", "2c", "3"})
    private final String snmpVersion;

    /**
     * SNMPv3 user name; when null, SnmpSensor registers no USM user and sets no security level on
     * the target.
     */
    private final String securityName;

    /**
     * Matched case-insensitively by SnmpSensor ("md5", "sha", "sha224" … "sha512"); an unknown
     * name counts as no authentication.
     */
    private final String authProtocol;

    @Size(min = 8, message = "authPass MUST be at least 8 bytes long (RFC3414 §11.2)")
    private final String authPass;

    /**
     * Matched case-insensitively by SnmpSensor ("des", "3des", "aes"/"aes128", "aes192",
     * "aes256"); an unknown name counts as no privacy.
     */
    private final String privProtocol;

    private final String privPass;

    /**
     * Largest number of plain OIDs per GET request, read from the "snmpMaxGet" key; 0 sends them
     * all in one request.
     */
    private final int oidListChunkSize;

    /**
     * When true, integer-typed SNMP values come back as Integer or Long; when false, every value
     * is a string.
     */
    private final boolean convertResultToNumbers;

    public SnmpRequest(final AgentTaskPayloadDto payloadDto) {
        this.host = payloadDto.getStringField("host").orElse(null);
        this.port = payloadDto.getIntegerField("port").orElse(null);

        // A missing "oid" key gives an empty list, which SnmpSensor rejects with "Empty OIDs" when
        // it reads.
        this.oidList = payloadDto.getStringField("oid")
                .map(SnmpRequest::createOidList)
                .orElse(Collections.emptyList());

        this.oidListChunkSize = payloadDto.getIntegerField("snmpMaxGet").orElse(0);
        this.community = payloadDto.getStringField("community").orElse(null);
        this.snmpVersion = payloadDto.getStringField("snmpVersion").orElse(null);

        // SNMPv3
        this.securityName = payloadDto.getStringField("securityName").orElse(null);
        this.authProtocol = payloadDto.getStringField("authProtocol").orElse(null);
        this.authPass = payloadDto.getStringField("authPass").orElse(null);
        this.privProtocol = payloadDto.getStringField("privProtocol").orElse(null);
        this.privPass = payloadDto.getStringField("privPass").orElse(null);

        this.convertResultToNumbers = payloadDto.getBooleanField("convertResultToNumbers").orElse(false);
    }

    /**
     * Split space-delimited OID list ("1 2 3") to list of strings (["1", "2", "3"])
     */
    private static List<String> createOidList(final String spaceSeparatedOidList) {
        // Example: "1.3.6.1.2.1.1.5.0  1.3.6.1.2.1.2.2." splits into three pieces. The blank piece
        // from the double space is dropped, and the second OID keeps its trailing dot. Only the
        // space character separates tokens; trim just strips whitespace around each token.
        return Stream.of(spaceSeparatedOidList.split(" "))
                .map(String::trim)
                .filter(s -> !s.isBlank())
                .collect(Collectors.toList());
    }

    @Nullable
    public String getHost() {
        return host;
    }

    @Nullable
    public Integer getPort() {
        return port;
    }

    @Nullable
    public String getCommunity() {
        return community;
    }

    @Nullable
    public String getSnmpVersion() {
        return snmpVersion;
    }

    @Nullable
    public String getSecurityName() {
        return securityName;
    }

    @Nullable
    public String getAuthProtocol() {
        return authProtocol;
    }

    @Nullable
    public String getAuthPass() {
        return authPass;
    }

    @Nullable
    public String getPrivProtocol() {
        return privProtocol;
    }

    @Nullable
    public String getPrivPass() {
        return privPass;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (o != null && getClass() == o.getClass()) {
            final SnmpRequest that = (SnmpRequest) o;
            // Passphrases and the community take part, so two requests that differ only in a
            // secret are unequal; hashCode hashes the same fields to stay consistent with this.
            return oidListChunkSize == that.oidListChunkSize
                    && Objects.equals(host, that.host)
                    && Objects.equals(port, that.port)
                    && Objects.equals(oidList, that.oidList)
                    && Objects.equals(community, that.community)
                    && Objects.equals(snmpVersion, that.snmpVersion)
                    && Objects.equals(securityName, that.securityName)
                    && Objects.equals(authProtocol, that.authProtocol)
                    && Objects.equals(authPass, that.authPass)
                    && Objects.equals(privProtocol, that.privProtocol)
                    && Objects.equals(privPass, that.privPass)
                    && convertResultToNumbers == that.convertResultToNumbers;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port, oidList, community, snmpVersion, securityName, authProtocol, authPass,
                privProtocol, privPass, oidListChunkSize, convertResultToNumbers);
    }

    /**
     * Community and passphrases are not included.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("host", host)
                .add("port", port)
                .add("oidList", oidList)
                .add("oidListChunkSize", oidListChunkSize)
                .add("snmpVersion", snmpVersion)
                .add("securityName", securityName)
                .add("authProtocol", authProtocol)
                .add("privProtocol", privProtocol)
                .add("convertResultToNumbers", convertResultToNumbers)
                .toString();
    }

    public List<String> getOidList() {
        return oidList;
    }

    public int getOidListChunkSize() {
        return oidListChunkSize;
    }

    public boolean isConvertResultToNumbers() {
        return convertResultToNumbers;
    }
}
