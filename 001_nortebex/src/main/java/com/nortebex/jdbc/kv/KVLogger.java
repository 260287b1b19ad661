/*
 * Forwards every level check and message unchanged to the wrapped logger, which gives the routing
 * classes a logger type of their own.
 */
package com.nortebex.jdbc.kv;

import com.nortebex.support.ILogger;
import com.nortebex.support.LogLevel;

/**
 * The log of the routable parts: the connection's log.
 */
public class KVLogger implements ILogger
{
    private final ILogger m_log;

    KVLogger(ILogger log)
    {
        m_log = log;
    }

    @Override
    public boolean isEnabled(LogLevel level)
    {
        return m_log.isEnabled(level);
    }

    @Override
    public void log(LogLevel level, String message)
    {
        m_log.log(level, message);
    }
}
