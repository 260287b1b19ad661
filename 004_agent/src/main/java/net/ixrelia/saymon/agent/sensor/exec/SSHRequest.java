/*
 * Describes a command or script to run over SSH, built from an agent payload. The payload
 * constructor reads each field with either a default or a required check. Helper methods turn the
 * auth type strings into Authentication objects and fail on unknown types or missing credentials.
 * A shorter constructor without a timeout fills in the default one.
 */
package net.ixrelia.saymon.agent.sensor.exec;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.ixrelia.saymon.agent.Constants;
import net.ixrelia.saymon.agent.dto.AgentTaskPayloadDto;
import net.ixrelia.saymon.agent.task.Authentication;
import net.ixrelia.saymon.agent.task.RequiredPropertyException;
import net.sf.oval.constraint.CheckWith;
import net.sf.oval.constraint.NotNull;

/**
 * The validation checks on executableName and script run even for null values; timeout is in
 * seconds, as in ExecLocalRequest.
 */
public record SSHRequest(
        String host,
        int port,
        boolean allowUnknownHosts,

        Authentication auth,
        Authentication sudoAuth,

        @CheckWith(value = Utils.ExecutableOrScriptCheck.class, ignoreIfNull = false) String executableName,
        @CheckWith(value = Utils.ExecutableOrScriptCheck.class, ignoreIfNull = false) String script,

        @NotNull List<String> arguments,

        Map<String, String> env,

        long timeout) implements ExecRequest {

    /**
     * Convenience constructor for callers without a timeout; it uses DEFAULT_TIMEOUT converted to
     * seconds.
     */
    public SSHRequest(
            String host,
            int port,
            boolean allowUnknownHosts,

            Authentication auth,
            Authentication sudoAuth,

            String executableName,
            String script,

            @NotNull List<String> arguments,

            Map<String, String> env
    ) {
        this(host, port, allowUnknownHosts, auth, sudoAuth, executableName, script, arguments, env, Constants.Sensor.DEFAULT_TIMEOUT.toSeconds());
    }

    public SSHRequest(AgentTaskPayloadDto dto) {
        // Arguments are evaluated left to right, so a missing host fails before any auth field is
        // read. The port defaults to 22. The payload key "trustUnknownHosts" fills
        // allowUnknownHosts and defaults to false. "executableArguments" is preferred over "args"
        // when both are present.
        this(
                dto.getStringField("host").orElseThrow(RequiredPropertyException.of("Host required")), //Cannot been null, null Host should raise an error

                dto.getIntegerField("port").orElse(22),
                dto.getBooleanField("trustUnknownHosts").orElse(false),

                createAuth(dto),
                createSudoAuth(dto),

                dto.getStringField("executableName").orElse(null),
                dto.getStringField("script").orElse(null),

                dto.getStringListField("executableArguments")
                        .or(() -> dto.getStringListField("args"))
                        .map(Collections::unmodifiableList)
                        .orElse(Collections.emptyList()),

                dto.getStringField("env").map(Utils::createEnvMapFromNDString).orElse(Collections.emptyMap()),
                dto.getLongField("timeout").orElse(Constants.Sensor.DEFAULT_TIMEOUT.toSeconds())
        );
    }

    /**
     * Upper-cases the type, so "ssh_key_location" and "SSH_KEY_LOCATION" both match. A missing
     * "auth" key means no authentication, while an unrecognised value throws
     * IllegalArgumentException naming it.
     */
    private static Authentication createAuth(AgentTaskPayloadDto dto) {
        return dto.getStringField("auth")
                .map(String::toUpperCase)
                .map(authType -> switch (authType) {
                    case "NONE" -> Authentication.empty();
                    case "PASSWORD" -> createPasswordAuth(dto);
                    case "SSH_KEY_LOCATION" -> createKeyLocationAuth(dto);
                    case "SSH_PRIVATE_KEY" -> createPrivateKeyAuth(dto);
                    default -> throw new IllegalArgumentException("Unknown " + Authentication.class.getSimpleName() + " type=" + authType);
                })
                .orElse(Authentication.empty());
    }

    /**
     * Only NONE and PASSWORD are accepted for sudo. An absent key means no sudo authentication;
     * any other value throws.
     */
    private static Authentication createSudoAuth(AgentTaskPayloadDto dto) {
        return dto.getStringField("sudoAuth")
                .map(String::toUpperCase)
                .map(authType -> switch (authType) {
                    case "NONE" -> Authentication.empty();
                    case "PASSWORD" ->  createSudoPasswordAuth(dto);
                    default -> throw new IllegalArgumentException("Unknown SudoAuthentication type=" + authType);
                })
                .orElse(Authentication.empty());
    }


    /**
     * Both user and password are required; RequiredPropertyException.of supplies the exception
     * thrown when either is missing.
     */
    private static Authentication createPasswordAuth(AgentTaskPayloadDto dto) {
        String user = dto.getStringField("user")
                .orElseThrow(RequiredPropertyException.of("user"));

        String password = dto.getStringField("password")
                .orElseThrow(RequiredPropertyException.of("password"));

        return new Authentication(Authentication.Type.BASIC, user, password, null);
    }

    /**
     * sudoUser is required, but sudoPassword is optional and falls back to an empty string.
     */
    private static Authentication createSudoPasswordAuth(AgentTaskPayloadDto dto) {
        String user = dto.getStringField("sudoUser")
                .orElseThrow(RequiredPropertyException.of("sudoUser"));

        String password = dto.getStringField("sudoPassword")
                .orElse("");

        return new Authentication(Authentication.Type.BASIC, user, password, null);
    }

    /**
     * Stores the key file path in the same constructor slot that password auth uses for the
     * password, with type SSH_KEYS.
     */
    private static Authentication createKeyLocationAuth(AgentTaskPayloadDto dto) {
        String user = dto.getStringField("user")
                .orElseThrow(RequiredPropertyException.of("user"));

        String privateKeyLocation = dto.getStringField("privateKeyLocation")
                .orElseThrow(RequiredPropertyException.of("privateKeyLocation"));

        return new Authentication(Authentication.Type.SSH_KEYS, user, privateKeyLocation, null);
    }

    /**
     * Also of type SSH_KEYS, but here the slot holds the key text itself rather than a path, so
     * the type alone does not tell this case from the key-location one.
     */
    private static Authentication createPrivateKeyAuth(AgentTaskPayloadDto dto) {
        String user = dto.getStringField("user")
                .orElseThrow(RequiredPropertyException.of("user"));

        String privateKey = dto.getStringField("privateKey")
                .orElseThrow(RequiredPropertyException.of("privateKey"));

        return new Authentication(Authentication.Type.SSH_KEYS, user, privateKey, null);
    }
}
