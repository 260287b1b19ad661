/*
 * Provides the run-and-parse cycle for host commands. execute first asks the subclass for its
 * command line, and the subclass may set extra environment variables at that point. It then runs
 * the command with commons-exec under a watchdog and collects both output streams in memory. The
 * output is decoded once the process ends, and parse turns the exit code and text into the result.
 * A failure to build or start the command, or a kill on timeout, becomes a
 * CommandExecutionException.
 */
package net.ixrelia.saymon.agent.os.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Map;

import net.ixrelia.saymon.agent.os.CommandExecutionException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.environment.EnvironmentUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Runs the command line a subclass builds, captures stdout and stderr in the console charset and
 * hands them with the exit code to parse. Every exit code is passed on; only a command killed by
 * the timeout fails, with exit code 143.
 */
public abstract class BaseCommand<T> implements Command<T> {

    /**
     * 128 + SIGTERM, the exit status of a process that the watchdog killed.
     */
    public static final int KILLED_EXIT_CODE = 143;

    private final Charset consoleCharset;

    /**
     * null or empty means the child inherits the agent's environment unchanged.
     */
    @Nullable
    private Map<String, String> environment;

    /**
     * A null charset means the JVM's default charset.
     */
    protected BaseCommand(@Nullable Charset consoleCharset) {
        this.consoleCharset = consoleCharset != null ? consoleCharset : Charset.defaultCharset();
    }

    /**
     * May call setEnvironment, because execute calls this method first and reads the environment
     * only afterwards. An IOException thrown here becomes a CommandExecutionException with no exit
     * code.
     */
    protected abstract CommandLine createCommandLine() throws IOException;

    /**
     * Receives every exit code, non-zero ones included, together with both decoded streams.
     */
    protected abstract T parse(int exitCode, String stdout, String stderr);

    /**
     * Variables added to the agent's own environment for the command.
     */
    protected void setEnvironment(@Nullable Map<String, String> environment) {
        // Replaces any map set by an earlier call rather than merging with it.
        this.environment = environment;
    }

    @Override
    public T execute(Duration timeout, Logger logger) throws CommandExecutionException {
        final CommandLine commandLine;
        try {
            commandLine = createCommandLine();
        } catch (IOException e) {
            throw new CommandExecutionException("Failed to prepare command: " + e.getMessage(), e);
        }

        final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        final ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        // Kills the process once it outlives the timeout.
        final ExecuteWatchdog watchdog = ExecuteWatchdog.builder().setTimeout(timeout).get();
        final DefaultExecutor executor = DefaultExecutor.builder()
                .setExecuteStreamHandler(new PumpStreamHandler(stdout, stderr))
                .get();
        executor.setWatchdog(watchdog);
        // null disables commons-exec's exit value check, so a non-zero exit is returned rather
        // than thrown.
        executor.setExitValues(null);

        final int exitCode;
        try {
            Map<String, String> env = null;
            if (environment != null && !environment.isEmpty()) {
                // Starts from the agent's full environment, because passing only the additions
                // would leave the child with nothing else, e.g. no PATH. Added keys override
                // inherited ones.
                env = EnvironmentUtils.getProcEnvironment();
                env.putAll(environment);
            }
            logger.debug("Executing {} (timeout {})", commandLine, timeout);
            exitCode = executor.execute(commandLine, env);
        } catch (IOException e) {
            // Raised when the program could not be started, e.g. because it was not found; there
            // is no exit code.
            throw new CommandExecutionException("Failed to execute " + commandLine.getExecutable() + ": " + e.getMessage(), e);
        }

        final String out = stdout.toString(consoleCharset);
        final String err = stderr.toString(consoleCharset);
        logger.debug("{} exited with {}", commandLine.getExecutable(), exitCode);
        // Checked after decoding but before parse, so the partial output of a killed run is
        // dropped and never parsed.
        if (watchdog.killedProcess()) {
            throw new CommandExecutionException("Command killed after timeout " + timeout + ": " + commandLine.getExecutable(), KILLED_EXIT_CODE);
        }
        return parse(exitCode, out, err);
    }
}
