package com.nortebex.support;

/**
 * A driver log: messages at or above its level are written, the rest are dropped.
 */
public interface ILogger
{
    /**
     * @param level level of a message.
     * @return true if a message at this level would be written.
     */
    boolean isEnabled(LogLevel level);

    /**
     * Writes one message, if its level is enabled.
     */
    void log(LogLevel level, String message);
}
