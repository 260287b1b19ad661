/*
 * Runs SQL through a DSI query executor and exposes its results through the JDBC current-result
 * cursor. execute(String) replaces any previous executor, and execute(ArrayList) runs it with one
 * parameter set and takes the result iterator. nextResult moves along that iterator, making either
 * m_currentResultSet or m_updateCount current and closing the result set it leaves. getMoreResults
 * advances the same iterator, so results are read once and in order. Most public methods first
 * check that both this statement and its connection are open.
 */
package com.nortebex.jdbc.common;

import static com.nortebex.exceptions.ExceptionConverter.unsupported;

import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.dsi.dataengine.interfaces.IQueryExecutor;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.dsi.dataengine.utilities.ExecutionContexts;
import com.nortebex.dsi.dataengine.utilities.ExecutionResult;
import com.nortebex.dsi.dataengine.utilities.ExecutionResultType;
import com.nortebex.dsi.dataengine.utilities.ParameterInputValue;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.exceptions.JDBCMessageKey;
import com.nortebex.jdbc.common.utilities.WrapperUtilities;
import com.nortebex.support.ILogger;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.ExceptionType;
import com.nortebex.utilities.JDBCVersion;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The java.sql.Statement over a DSI statement: each execution runs through a query executor, and
 * its results (result sets and update counts) are handed out in order by getResultSet,
 * getUpdateCount and getMoreResults.
 */
public abstract class SStatement implements Statement
{
    /**
     * Not set here; subclass constructors assign it after this constructor returns, as
     * S4PreparedStatement does with JDBC4.
     */
    protected JDBCVersion m_jdbcVersion;

    protected ILogger m_logger;

    /**
     * Bound in the constructor to addWarning, so warnings raised by the executor or the exception
     * converter chain onto this statement.
     */
    protected IWarningListener m_warningListener;

    private final IStatement m_dsiStatement;

    private final SConnection m_parentConnection;

    private final int m_concurrency;

    /**
     * Null until the first execute(String); each later call closes the old executor before
     * replacing it, and close() closes the last one.
     */
    private IQueryExecutor m_queryExecutor;

    /**
     * Results of the latest execution, consumed by nextResult; null before any execution and while
     * one is being set up.
     */
    private Iterator<ExecutionResult> m_results;

    private ResultSet m_currentResultSet;

    /**
     * -1 whenever the current result is a result set or there are no more results; otherwise the
     * count of the current update result.
     */
    private long m_updateCount = -1;

    /**
     * Volatile so isClosed, which takes no lock, sees a close made on another thread.
     */
    private volatile boolean m_isOpen = true;

    private SQLWarning m_warnings;

    /**
     * m_maxRows, m_queryTimeout and m_fetchSize cache what was last passed to the DSI statement,
     * so their getters do not ask it; the fetch size is also handed to each new result set.
     */
    private int m_maxRows;

    private int m_queryTimeout;

    private int m_fetchSize;

    /**
     * @param concurrency the ResultSet CONCUR_* concurrency of the result sets.
     */
    public SStatement(IStatement statement, SConnection connection, int concurrency)
    {
        m_dsiStatement = statement;
        m_parentConnection = connection;
        m_concurrency = concurrency;
        m_logger = connection.m_logger;
        // A method reference to addWarning, so warnings are chained under this statement's lock.
        m_warningListener = this::addWarning;
    }

    /**
     * Wraps a DSI result set in the JDBC result set of this statement's version.
     */
    protected abstract ResultSet createResultSet(IResultSet internalResultSet, boolean updatable, int fetchSize)
        throws SQLException;

    protected ILogger getLogger()
    {
        return m_logger;
    }

    protected IWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    protected IQueryExecutor getQueryExecutor()
    {
        return m_queryExecutor;
    }

    protected void setQueryExecutor(IQueryExecutor executor)
    {
        m_queryExecutor = executor;
    }

    protected IStatement getDSIStatement()
    {
        return m_dsiStatement;
    }

    public SConnection getParentConnection()
    {
        return m_parentConnection;
    }

    /**
     * Checks the statement before its connection, so a closed statement reports STATEMENT_CLOSED
     * even when the connection is closed too.
     */
    protected void checkIfOpen() throws SQLException
    {
        if (!m_isOpen)
        {
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.STATEMENT_CLOSED, m_warningListener,
                ExceptionType.NON_TRANSIENT);
        }
        m_parentConnection.checkIfOpen();
    }

    protected SQLException convert(Exception e)
    {
        return ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
    }

    protected SQLException error(JDBCMessageKey key)
    {
        return ExceptionConverter.getInstance().toSQLException(key, m_warningListener, ExceptionType.DEFAULT);
    }

    private synchronized void addWarning(SQLWarning warning)
    {
        // Appends the new warning to the chain that getWarnings returns and clearWarnings empties.
        m_warnings = ExceptionConverter.chain(m_warnings, warning);
    }

    /**
     * Runs the query executor with one parameter set and moves to its first result.
     */
    protected synchronized void execute(ArrayList<ParameterInputValue> parameters) throws SQLException
    {
        checkIfOpen();
        // The previous result set is closed and the old iterator dropped before running, so if the
        // executor throws, getMoreResults finds nothing left.
        closeCurrentResultSet();
        m_results = null;
        // The executor takes a list of parameter sets; a single execution is a list holding one
        // set, which is empty for plain SQL text.
        final ArrayList<ArrayList<ParameterInputValue>> inputs = new ArrayList<>();
        inputs.add(parameters);
        try
        {
            m_queryExecutor.execute(new ExecutionContexts(m_queryExecutor.getMetadataForParameters(), inputs), m_warningListener);
        }
        catch (ErrorException e)
        {
            throw convert(e);
        }
        m_results = m_queryExecutor.getResults().getResultItr();
        // Makes the first result current, so execute can report right away whether it is a result
        // set.
        nextResult();
    }

    private boolean nextResult() throws SQLException
    {
        // Example: with results [update count 5, result set], execution leaves count 5 and returns
        // false; the next call opens the result set, sets the count to -1 and returns true; the
        // call after that closes it and returns false with -1.
        closeCurrentResultSet();
        m_updateCount = -1;
        if (null == m_results || !m_results.hasNext())
        {
            return false;
        }
        final ExecutionResult result = m_results.next();
        if (ExecutionResultType.RESULT_SET == result.getType())
        {
            // Updatable result sets are made only when the statement was created with
            // CONCUR_UPDATABLE; the current fetch size is passed on.
            m_currentResultSet = createResultSet((IResultSet) result.getResult(), ResultSet.CONCUR_UPDATABLE == m_concurrency, m_fetchSize);
            return true;
        }
        // Any result that is not a result set is read as a Long update count.
        m_updateCount = (Long) result.getResult();
        return false;
    }

    private void closeCurrentResultSet() throws SQLException
    {
        if (null != m_currentResultSet)
        {
            m_currentResultSet.close();
            m_currentResultSet = null;
        }
    }

    @Override
    public boolean execute(String sql) throws SQLException
    {
        checkIfOpen();
        if (null != m_queryExecutor)
        {
            // The previous SQL's executor is closed before a new one is created for this text.
            m_queryExecutor.close();
        }
        try
        {
            m_queryExecutor = m_dsiStatement.createQueryExecutor(sql, false, false);
        }
        catch (ErrorException e)
        {
            throw convert(e);
        }
        execute(new ArrayList<>());
        // True exactly when the first result is a result set.
        return null != m_currentResultSet;
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException
    {
        // The SQL has already run when this error is raised for an update-only result.
        if (!execute(sql))
        {
            throw error(JDBCMessageKey.NO_RESULT_SET);
        }
        return m_currentResultSet;
    }

    @Override
    public int executeUpdate(String sql) throws SQLException
    {
        if (execute(sql))
        {
            // Likewise raised after the statement has run, when the first result is a result set.
            throw error(JDBCMessageKey.RESULT_SET_RETURNED);
        }
        return getUpdateCount();
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
    {
        checkNoGeneratedKeys(autoGeneratedKeys);
        return execute(sql);
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
    {
        checkNoGeneratedKeys(autoGeneratedKeys);
        return executeUpdate(sql);
    }

    static void checkNoGeneratedKeys(int autoGeneratedKeys) throws SQLException
    {
        // Only NO_GENERATED_KEYS is accepted; RETURN_GENERATED_KEYS or any other value throws
        // before any SQL runs.
        if (Statement.NO_GENERATED_KEYS != autoGeneratedKeys)
        {
            throw unsupported();
        }
    }

    @Override
    public synchronized ResultSet getResultSet() throws SQLException
    {
        checkIfOpen();
        return m_currentResultSet;
    }

    @Override
    public synchronized int getUpdateCount() throws SQLException
    {
        checkIfOpen();
        // Clamps to int: a count of 3,000,000,000 reads as 2,147,483,647 here while
        // getLargeUpdateCount gives it whole; -1 passes through.
        return (int) Math.min(Integer.MAX_VALUE, m_updateCount);
    }

    @Override
    public synchronized long getLargeUpdateCount() throws SQLException
    {
        checkIfOpen();
        return m_updateCount;
    }

    @Override
    public synchronized boolean getMoreResults() throws SQLException
    {
        checkIfOpen();
        return nextResult();
    }

    /** The current result set is closed whatever the argument asks. */
    @Override
    public boolean getMoreResults(int current) throws SQLException
    {
        // Takes the statement lock through getMoreResults rather than its own.
        return getMoreResults();
    }

    @Override
    public synchronized void close() throws SQLException
    {
        // A second close returns at once without touching the connection again.
        if (!m_isOpen)
        {
            return;
        }
        // Closes from the inside out: result set, executor, DSI statement, and only then marks the
        // statement closed and removes it from its connection; if any step throws, the statement
        // stays marked open.
        closeCurrentResultSet();
        if (null != m_queryExecutor)
        {
            m_queryExecutor.close();
        }
        m_dsiStatement.close();
        m_isOpen = false;
        m_parentConnection.unregister(this);
    }

    @Override
    public boolean isClosed()
    {
        return !m_isOpen;
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        checkIfOpen();
        return m_parentConnection;
    }

    @Override
    public void setMaxRows(int maxRows) throws SQLException
    {
        checkIfOpen();
        m_maxRows = maxRows;
        m_dsiStatement.setMaxRows(maxRows);
    }

    @Override
    public int getMaxRows() throws SQLException
    {
        checkIfOpen();
        return m_maxRows;
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException
    {
        checkIfOpen();
        m_queryTimeout = seconds;
        m_dsiStatement.setQueryTimeout(seconds);
    }

    @Override
    public int getQueryTimeout() throws SQLException
    {
        checkIfOpen();
        return m_queryTimeout;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException
    {
        checkIfOpen();
        m_fetchSize = rows;
        // Takes effect for result sets created from now on; a result set that is already open is
        // not changed here.
        m_dsiStatement.setFetchSize(rows);
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        checkIfOpen();
        return m_fetchSize;
    }

    @Override
    public synchronized SQLWarning getWarnings() throws SQLException
    {
        checkIfOpen();
        return m_warnings;
    }

    @Override
    public synchronized void clearWarnings() throws SQLException
    {
        checkIfOpen();
        m_warnings = null;
    }

    @Override
    public int getResultSetConcurrency() throws SQLException
    {
        checkIfOpen();
        return m_concurrency;
    }

    @Override
    public int getResultSetType() throws SQLException
    {
        checkIfOpen();
        // Type, holdability and fetch direction are fixed answers; setFetchDirection accepts only
        // FETCH_FORWARD to match.
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public int getResultSetHoldability() throws SQLException
    {
        checkIfOpen();
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        checkIfOpen();
        return ResultSet.FETCH_FORWARD;
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException
    {
        checkIfOpen();
        if (ResultSet.FETCH_FORWARD != direction)
        {
            throw unsupported();
        }
    }

    /** The server's wire library always processes escapes. */
    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException
    {
        checkIfOpen();
        if (!enable)
        {
            throw unsupported();
        }
    }

    @Override
    public int getMaxFieldSize() throws SQLException
    {
        checkIfOpen();
        // Zero means no size limit under JDBC; setMaxFieldSize is unsupported, so this never
        // changes.
        return 0;
    }

    @Override
    public boolean isCloseOnCompletion()
    {
        return false;
    }

    @Override
    public boolean isPoolable()
    {
        return false;
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException
    {
        // Accepts and ignores the hint, so isPoolable stays false.
        checkIfOpen();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return WrapperUtilities.unwrap(iface, this);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return WrapperUtilities.isWrapperFor(iface, this);
    }

    /**
     * These entry points, including all batch and generated-key forms, throw the converter's
     * unsupported exception without checking whether the statement is open.
     */
    public void setMaxFieldSize(int max) throws SQLException { throw unsupported(); }
    public void setCursorName(String name) throws SQLException { throw unsupported(); }
    public void cancel() throws SQLException { throw unsupported(); }
    public void closeOnCompletion() throws SQLException { throw unsupported(); }
    public ResultSet getGeneratedKeys() throws SQLException { throw unsupported(); }
    public boolean execute(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }
    public boolean execute(String sql, String[] columnNames) throws SQLException { throw unsupported(); }
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }
    public int executeUpdate(String sql, String[] columnNames) throws SQLException { throw unsupported(); }
    public void addBatch(String sql) throws SQLException { throw unsupported(); }
    public void clearBatch() throws SQLException { throw unsupported(); }
    public int[] executeBatch() throws SQLException { throw unsupported(); }
}
