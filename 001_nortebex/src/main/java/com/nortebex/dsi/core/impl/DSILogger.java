/*
 * Writes log lines for a connection, filtered by level; each line holds the local time, the level,
 * the thread name and the message. The writer is opened on the first message that passes the level
 * check and is then reused, so a logger that never logs opens no file.
 */
package com.nortebex.dsi.core.impl;

import com.nortebex.support.ILogger;
import com.nortebex.support.LogLevel;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.time.LocalDateTime;

/**
 * The log of a connection: lines at or above its level go to DIRECTORY/NAMESPACE.log, or to
 * standard error when no directory is set. At OFF (the default) nothing is written.
 */
public class DSILogger implements ILogger
{
    private final LogLevel m_level;

    private final String m_directory;

    private final String m_namespace;

    private PrintWriter m_out;

    public DSILogger(LogLevel level, String directory, String namespace)
    {
        // A null level becomes OFF.
        m_level = null == level ? LogLevel.OFF : level;
        m_directory = directory;
        // A null or empty namespace falls back to com.nortebex, which names the file.
        m_namespace = null == namespace || namespace.isEmpty() ? "com.nortebex" : namespace;
    }

    @Override
    public boolean isEnabled(LogLevel level)
    {
        // A message passes when its level's ordinal is no greater than the configured level's; a
        // message at OFF never passes.
        return LogLevel.OFF != level && level.ordinal() <= m_level.ordinal();
    }

    @Override
    public synchronized void log(LogLevel level, String message)
    {
        if (!isEnabled(level))
        {
            return;
        }
        // Opened under the method's lock, so concurrent first messages create only one writer. The
        // file is opened for append and the writer flushes on each println.
        if (null == m_out)
        {
            try
            {
                m_out = null == m_directory || m_directory.isEmpty() ? new PrintWriter(System.err, true)
                    : new PrintWriter(new FileWriter(Paths.get(m_directory, m_namespace + ".log").toFile(), true), true);
            }
            catch (IOException e)
            {
                // If the file can't be opened, standard error is used from then on and the file is
                // not tried again.
                m_out = new PrintWriter(System.err, true);
            }
        }
        m_out.println(LocalDateTime.now() + " " + level + " " + Thread.currentThread().getName() + " " + message);
    }
}
