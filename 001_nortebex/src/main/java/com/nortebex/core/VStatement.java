/*
 * Holds the per-statement options (maximum rows, query timeout, fetch size) and builds query
 * executors over its VConnection. The executors read these options through applyOptions at every
 * execution, so a change here applies to the next run of executors already made.
 */
package com.nortebex.core;

import com.nortebex.dataengine.VQueryExecutor;
import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.dsi.dataengine.interfaces.IQueryExecutor;
import com.nortebex.dsi.dataengine.interfaces.IStreamQueryExecutor;
import com.nortebex.support.exceptions.ErrorException;

/**
 * A statement of a VConnection: it makes the query executors and keeps the options they apply to
 * each execution.
 */
public class VStatement implements IStatement
{
    private final VConnection m_connection;

    /**
     * Zero means no limit in JDBC; a negative value is rejected by the server statement when an
     * execution applies it.
     */
    private int m_maxRows;

    /**
     * Seconds; zero means no timeout.
     */
    private int m_queryTimeout;

    /**
     * A hint to the wire statement; zero leaves the choice to it.
     */
    private int m_fetchSize;

    public VStatement(VConnection connection)
    {
        m_connection = connection;
    }

    public VConnection getConnection()
    {
        return m_connection;
    }

    @Override
    public VQueryExecutor createQueryExecutor(String sql, boolean isCallable, boolean isPrepared) throws ErrorException
    {
        return VQueryExecutor.create(this, sql, isCallable, isPrepared);
    }

    @Override
    public IStreamQueryExecutor createStreamQueryExecutor(IQueryExecutor prepared)
    {
        // Returns null when streamingbatchinsert is not "true", or when the executor's own method
        // declines, for calls and non-prepared texts. The cast requires an executor made by
        // createQueryExecutor.
        return m_connection.getStreamingBatchInsert() ? ((VQueryExecutor) prepared).createStreamQueryExecutor() : null;
    }

    @Override
    public void setMaxRows(int maxRows)
    {
        m_maxRows = maxRows;
    }

    public int getMaxRows()
    {
        return m_maxRows;
    }

    @Override
    public void setQueryTimeout(int seconds)
    {
        m_queryTimeout = seconds;
    }

    public int getQueryTimeout()
    {
        return m_queryTimeout;
    }

    @Override
    public void setFetchSize(int rows)
    {
        m_fetchSize = rows;
    }

    public int getFetchSize()
    {
        return m_fetchSize;
    }

    /** Each executor closes its own server statement. */
    @Override
    public void close()
    {
    }
}
