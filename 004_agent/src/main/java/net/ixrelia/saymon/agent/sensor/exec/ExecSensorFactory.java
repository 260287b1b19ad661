/*
 * Spring component that builds EXEC sensors. Each sensor is a lambda that, on every reading,
 * checks the scripting switch, assembles a command line from the request and runs it under the
 * request timeout. The anonymous BaseCommand chooses the executable, writes a script to a file
 * when needed, and passes on the arguments and the environment. It then turns the exit code,
 * stdout and stderr into an ExecSensorReading.
 */
package net.ixrelia.saymon.agent.sensor.exec;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Optional;

import net.ixrelia.saymon.agent.config.AgentProperties;
import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.os.CommandExecutionException;
import net.ixrelia.saymon.agent.os.OSRuntime;
import net.ixrelia.saymon.agent.os.command.BaseCommand;
import net.ixrelia.saymon.agent.os.command.Command;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.apache.commons.exec.CommandLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ExecSensorFactory implements SensorFactory<ExecLocalRequest> {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final AgentProperties config;
    private final OSRuntime osRuntime;

    @Override
    public Sensor createSensor(ExecLocalRequest payload) {
        return () -> {
            // This is checked on every reading, not at creation, so a script request fails each
            // time it runs while scripting is off; requests that give only an executable still
            // run.
            if (!config.scripting() && payload.script() != null) {
                throw new SensorException("Scripting is disabled on this agent.");
            }

            // Passes the OS console charset to the command, or null when the OS reports none.
            Command<BaseSensorReading> command = new BaseCommand<>(osRuntime.operatingSystem().getConsoleCharset().orElse(null)) {
                @Override
                protected CommandLine createCommandLine() throws IOException {
                    Optional<String> executableNameOpt = Optional.ofNullable(payload.executableName());
                    Optional<String> scriptOpt = Optional.ofNullable(payload.script());

                    CommandLine commandLine;
                    // An executable name takes precedence: when both it and a script are set, the
                    // script is ignored and never written to disk.
                    if (executableNameOpt.isPresent()) {
                        commandLine = new CommandLine(executableNameOpt.get());
                    } else if (scriptOpt.isPresent()) {
                        File scriptPath = osRuntime.operatingSystem().createScript(scriptOpt.get());
                        commandLine = new CommandLine(scriptPath);
                    } else {
                        throw new IllegalStateException("Neither executable name nor script specified.");
                    }

                    for (String argument : payload.arguments()) {
                        // With false, commons-exec adds no quoting, so each argument goes in as
                        // given.
                        commandLine.addArgument(argument, false);
                    }

                    // Applies the request's env map, which is empty when the payload had no "env"
                    // key.
                    setEnvironment(payload.env());

                    return commandLine;
                }

                @Override
                protected BaseSensorReading parse(int exitCode, String stdout, String stderr) {
                    return new ExecSensorReading(exitCode, stdout, stderr);
                }
            };
            try {
                // The timeout component holds seconds and is converted to a Duration here.
                // Execution failures are wrapped, so callers see only SensorException for them.
                return command.execute(Duration.ofSeconds(payload.timeout()), logger);
            } catch (CommandExecutionException e) {
                throw new SensorException(e);
            }
        };
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.EXEC;
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        // The metadata is derived from ExecSensorReading, the type that parse returns.
        return Optional.of(ResultMetadata.fromClass(ExecSensorReading.class));
    }

    public ExecSensorFactory(AgentProperties config, OSRuntime osRuntime) {
        this.config = config;
        this.osRuntime = osRuntime;
    }
}
