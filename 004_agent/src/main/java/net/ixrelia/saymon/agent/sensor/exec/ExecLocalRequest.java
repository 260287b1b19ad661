/*
 * Immutable request to run a local program or script, built from an agent payload with a default
 * for every missing field.
 */
package net.ixrelia.saymon.agent.sensor.exec;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.ixrelia.saymon.agent.Constants;
import net.ixrelia.saymon.agent.dto.AgentTaskPayloadDto;
import net.ixrelia.saymon.agent.validation.Positive;
import net.sf.oval.constraint.CheckWith;
import net.sf.oval.constraint.NotNull;

/**
 * ignoreIfNull = false makes ExecutableOrScriptCheck run on null values too, which is what a
 * payload without an executable name or without a script produces.
 */
public record ExecLocalRequest(
        @CheckWith(value = Utils.ExecutableOrScriptCheck.class, ignoreIfNull = false) String executableName,
        @CheckWith(value = Utils.ExecutableOrScriptCheck.class, ignoreIfNull = false) String script,
        @Positive long timeout,
        @NotNull List<String> arguments,
        Map<String, String> env) implements ExecRequest {

    /**
     * The timeout is in seconds and defaults to the CLI watchdog constant converted with
     * toSeconds. The arguments are wrapped read-only and env is parsed with
     * createEnvMapFromNDString; both default to empty rather than null.
     */
    public ExecLocalRequest(AgentTaskPayloadDto dto) {
        this(
                dto.getStringField("executableName").orElse(null),
                dto.getStringField("script").orElse(null),
                dto.getLongField("timeout").orElseGet(Constants.Sensor.CLI_DEFAULT_WATCHDOG_TIMEOUT::toSeconds),
                dto.getStringListField("executableArguments")
                   .map(Collections::unmodifiableList)
                   .orElse(Collections.emptyList()),
                dto.getStringField("env").map(Utils::createEnvMapFromNDString).orElse(Collections.emptyMap())
        );
    }
}
