/*
 * Reports a failed command run and carries the process's exit code when one exists.
 */
package net.ixrelia.saymon.agent.os;

import org.jetbrains.annotations.Nullable;

/**
 * A command could not be run or ended badly. The exit code is null when the command never ran;
 * 143 means it was killed after its timeout.
 */
public class CommandExecutionException extends Exception {

    @Nullable
    private final Integer exitCode;

    public CommandExecutionException(String message) {
        // The cast picks the (String, Integer) constructor, because a bare null would also fit the
        // Throwable one and the call would not compile.
        this(message, (Integer) null);
    }

    public CommandExecutionException(String message, @Nullable Integer exitCode) {
        super(message);
        this.exitCode = exitCode;
    }

    public CommandExecutionException(String message, Throwable cause) {
        super(message, cause);
        // A wrapped cause means the command failed before it produced any exit code.
        this.exitCode = null;
    }

    @Nullable
    public Integer getExitCode() {
        return exitCode;
    }
}
