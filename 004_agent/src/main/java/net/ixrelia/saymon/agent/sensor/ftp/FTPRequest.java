/*
 * Holds the settings of one FTP sensor task, read once from a task payload in the constructor and
 * then exposed read-only through Lombok-generated getters. Missing flags become false, a missing
 * port falls back to the default control port, and the other fields stay null.
 */
package net.ixrelia.saymon.agent.sensor.ftp;

import lombok.Data;
import lombok.ToString;
import net.ixrelia.saymon.agent.dto.AgentTaskPayloadDto;
import net.ixrelia.saymon.agent.task.SensorRequest;
import net.sf.oval.constraint.NotBlank;
import net.sf.oval.constraint.NotNull;

import org.apache.commons.net.ftp.FTP;
import org.jetbrains.annotations.Nullable;

@Data
public class FTPRequest implements SensorRequest {

    @NotNull
    @NotBlank
    private final String host;
    @NotNull
    @NotBlank
    private final Integer port;
    @NotNull
    @NotBlank
    private final Boolean secureConnection;
    @NotNull
    @NotBlank
    private final String login;
    @NotNull
    @NotBlank
    private final Boolean calculateDirSize;
    @NotNull
    @NotBlank
    private final Boolean listContentNames;
    /**
     * Left out of the generated toString so log lines that print the request do not show it; a
     * null value is passed to login unchanged.
     */
    @Nullable
    @ToString.Exclude
    private final String password;
    @Nullable
    private final String baseDir;
    @Nullable
    private final String fileMask;
    /**
     * Connect timeout handed to the client in milliseconds; null leaves the client's own default
     * in place.
     */
    @Nullable
    private final Integer timeout;

    /**
     * Each field is looked up by key with an Optional-returning getter, so a key absent from the
     * payload yields the fallback given to orElse.
     */
    public FTPRequest(AgentTaskPayloadDto payloadDto) {
        this.host = payloadDto.getStringField("host").orElse(null);
        // The standard FTP control port, used when the payload gives none.
        this.port = payloadDto.getIntegerField("port").orElse(FTP.DEFAULT_PORT);
        this.secureConnection = payloadDto.getBooleanField("secureConnection").orElse(false);
        this.login = payloadDto.getStringField("login").orElse(null);
        this.calculateDirSize = payloadDto.getBooleanField("calculateDirSize").orElse(false);
        this.listContentNames = payloadDto.getBooleanField("listContentNames").orElse(false);
        this.password = payloadDto.getStringField("password").orElse(null);
        this.baseDir = payloadDto.getStringField("baseDir").orElse(null);
        this.fileMask = payloadDto.getStringField("fileMask").orElse(null);
        this.timeout = payloadDto.getIntegerField("timeout").orElse(null);
    }
}
