/*
 * Sets the ExceptionConverter for the running JDBC version as each data source is built, and keeps
 * a log writer for callers.
 */
package com.nortebex.jdbc.hybrid;

import com.nortebex.jdbc.common.AbstractDataSource;
import com.nortebex.utilities.JDBCVersion;

import java.io.PrintWriter;

/**
 * An abstract data source for the JDBC version the subclass runs: like HybridAbstractDriver, its
 * constructor installs the ExceptionConverter of that version.
 */
public abstract class HybridAbstractDataSource extends AbstractDataSource
{
    /**
     * Null until setLogWriter is called; stored and returned exactly as given.
     */
    private PrintWriter m_logWriter;

    /**
     * runningJDBCVersion() runs before subclass constructors, so it must not read their fields.
     */
    public HybridAbstractDataSource()
    {
        // Runs on every construction, so each new data source sets the converter again.
        HybridUtilities.setExceptionConverter(runningJDBCVersion());
    }

    /** @return the version of JDBC that is running. */
    protected abstract JDBCVersion runningJDBCVersion();

    /** Kept for callers only: the driver writes its log through its own log settings. */
    public PrintWriter getLogWriter()
    {
        return m_logWriter;
    }

    public void setLogWriter(PrintWriter logWriter)
    {
        m_logWriter = logWriter;
    }
}
