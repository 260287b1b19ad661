package net.ixrelia.saymon.agent.os.command;

import java.time.Duration;

import net.ixrelia.saymon.agent.os.CommandExecutionException;

import org.slf4j.Logger;

/**
 * A program run on the host whose output is parsed into a result.
 */
public interface Command<T> {

    /**
     * Runs the command, killing it when it outlives the timeout.
     */
    T execute(Duration timeout, Logger logger) throws CommandExecutionException;
}
