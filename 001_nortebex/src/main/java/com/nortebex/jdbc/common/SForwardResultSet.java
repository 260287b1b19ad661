/*
 * Wraps a DSI result set so that its cursor only moves forward. The position queries combine the
 * row counter and on-row flag inherited from SResultSet with the DSI layer's hasMoreRows, so they
 * can answer without moving. Every scrolling method checks that the set is open and then throws
 * FORWARD_ONLY.
 */
package com.nortebex.jdbc.common;

import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.exceptions.JDBCMessageKey;
import com.nortebex.support.ILogger;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.ExceptionType;

import java.sql.SQLException;

/**
 * A result set whose cursor moves forward only, with next(); the other moves fail.
 */
public class SForwardResultSet extends SResultSet
{
    public SForwardResultSet(SStatement statement, IResultSet resultSet, ILogger logger) throws SQLException
    {
        super(statement, resultSet, logger);
    }

    @Override
    protected void checkIfOpen() throws SQLException
    {
        // Only the open flag is checked, so a closed set fails with a non-transient
        // RESULTSET_CLOSED error reported through the warning listener.
        if (!m_isOpen)
        {
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.RESULTSET_CLOSED, m_warningListener,
                ExceptionType.NON_TRANSIENT);
        }
    }

    private boolean hasMoreRows() throws SQLException
    {
        try
        {
            // The DSI ErrorException is turned into an SQLException by convert, so callers of the
            // position queries only ever see SQLException.
            return getDSIResultSet().hasMoreRows();
        }
        catch (ErrorException e)
        {
            throw convert(e);
        }
    }

    @Override
    public synchronized boolean isBeforeFirst() throws SQLException { checkIfOpen(); return 0 == m_row && hasMoreRows(); }
    @Override
    public synchronized boolean isAfterLast() throws SQLException { checkIfOpen(); return !m_isOnRow && m_row > 0 && !hasMoreRows(); }
    @Override
    public synchronized boolean isFirst() throws SQLException { checkIfOpen(); return m_isOnRow && 1 == m_row; }
    @Override
    public synchronized boolean isLast() throws SQLException { checkIfOpen(); return m_isOnRow && !hasMoreRows(); }
    @Override
    public synchronized int getRow() throws SQLException { checkIfOpen(); return m_isOnRow ? m_row : 0; }
    @Override
    public boolean previous() throws SQLException { throw forwardOnly(); }
    @Override
    public boolean first() throws SQLException { throw forwardOnly(); }
    @Override
    public boolean last() throws SQLException { throw forwardOnly(); }
    @Override
    public void beforeFirst() throws SQLException { throw forwardOnly(); }
    @Override
    public void afterLast() throws SQLException { throw forwardOnly(); }
    @Override
    public boolean absolute(int row) throws SQLException { throw forwardOnly(); }
    @Override
    public boolean relative(int rows) throws SQLException { throw forwardOnly(); }

    private SQLException forwardOnly() throws SQLException
    {
        // The open check comes first so a closed set reports RESULTSET_CLOSED rather than
        // FORWARD_ONLY; the error is returned, not thrown, so each caller writes throw
        // forwardOnly().
        checkIfOpen();
        return error(JDBCMessageKey.FORWARD_ONLY);
    }
}
