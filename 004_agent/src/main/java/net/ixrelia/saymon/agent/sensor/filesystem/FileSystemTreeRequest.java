package net.ixrelia.saymon.agent.sensor.filesystem;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import net.ixrelia.saymon.agent.dto.AgentTaskPayloadDto;
import net.ixrelia.saymon.agent.task.Authentication;
import net.ixrelia.saymon.agent.task.SensorRequest;

@Getter
@EqualsAndHashCode
@ToString(exclude = "auth")
public class FileSystemTreeRequest implements SensorRequest {

    private final String fileSystemPath;
    private final Authentication auth;
    private final String path;
    private final String pathMask;
    private final String lineMask;
    private final int lineMaskLimit;
    private final Charset fileCharset;
    private final int walkDepth;
    private final int verbosityLevel;
    private final boolean fullList;

    static final String homeDirectory = System.getProperty("user.home");

    public FileSystemTreeRequest(AgentTaskPayloadDto dto) {
        String url = dto.getStringField("url").filter(s -> !s.isBlank())
                .orElse(null);
        if (url != null && url.startsWith("\\")) {
            url = convertUncToSambaUrl(url);
        }
        this.fileSystemPath = url;

        this.auth = dto.getStringField("auth").map(auth -> {
            String identity = dto.getStringField("authIdentity").orElse(null);
            String secret = dto.getStringField("authSecret").orElse(null);
            return new Authentication(auth, identity, secret, null);
        }).orElse(Authentication.empty());

        // A missing path defaults to the user's home directory locally, or to "/" at the root of a
        // remote share.
        this.path = dto.getStringField("path").orElseGet(() -> (fileSystemPath == null) ? homeDirectory : "/");

        this.pathMask = dto.getStringField("pathMask").orElse(null);
        this.lineMask = dto.getStringField("lineMask").orElse(null);
        this.lineMaskLimit = dto.getIntegerField("lineMaskLimit").orElse(0);

        // An unknown encoding name makes Charset.forName throw, so construction fails instead of
        // falling back to the default.
        this.fileCharset = dto.getStringField("fileEncoding").map(Charset::forName)
                .orElse(Charset.defaultCharset());

        // The sensor reads -1 as unlimited depth.
        this.walkDepth = dto.getIntegerField("walkDepth").orElse(1);

        this.verbosityLevel = dto.getIntegerField("verbose").orElse(0);
        this.fullList = dto.getBooleanField("fullList").orElse(false);
    }

    private static String convertUncToSambaUrl(String uncPath) {
        // Remove leading double backslashes if present
        uncPath = uncPath.replaceFirst("^\\\\\\\\", "");  // Remove the initial \\

        // Split the UNC path into server and share name
        String[] parts = uncPath.split("\\\\", 2);  // Split on the first backslash

        // Get the server and the share path
        String server = parts[0];
        String path = parts.length > 1 ? parts[1] : "";

        // Replace backslashes with forward slashes for the Samba URL. URI escapes what a URL cannot
        // hold as it is, such as a space in a share or folder name.
        try {
            return new URI("smb", server, "/" + path.replace("\\", "/"), null, null).toString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
