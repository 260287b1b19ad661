/*
 * Implements java.sql.Connection by passing each operation to an IConnection and building
 * statements and metadata through a JDBCObjectFactory, which must be set with setObjectFactory
 * before use. Calls that reach the IConnection go through dsi, which first rejects a closed
 * connection and then turns ErrorException into SQLException. Statements created here are kept in
 * a shared list so that close can close them all before disconnecting. That list and the warning
 * chain are guarded by the object's monitor, while the closed flag is volatile and read without
 * locking. Requested result set options are always reduced to forward-only and read-only, with a
 * warning chained when the caller asked for more.
 */
package com.nortebex.jdbc.common;

import static com.nortebex.exceptions.ExceptionConverter.unsupported;

import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.exceptions.JDBCMessageKey;
import com.nortebex.jdbc.common.utilities.WrapperUtilities;
import com.nortebex.support.ILogger;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.ExceptionType;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The java.sql.Connection over a DSI connection. Statements and metadata come from the
 * JDBCObjectFactory the connection was made with; transactions and session settings go to the
 * DSI connection. Result sets are forward-only and read-only: other types and concurrencies are
 * downgraded with a warning.
 */
public abstract class SConnection implements Connection
{
    /**
     * Taken from the IConnection's connection log at construction and passed to ExceptionConverter
     * whenever a DSI failure is converted.
     */
    protected ILogger m_logger;

    /**
     * Points at addWarning, so every warning reported through it lands on the chain that
     * getWarnings returns; it is also passed to ExceptionConverter when errors are built.
     */
    protected IWarningListener m_warningListener;

    private final IConnection m_dsiConnection;

    private final String m_url;

    /**
     * Null until setObjectFactory runs; createStatement, prepareStatement, prepareCall and
     * getMetaData dereference it, so it must be set before any of them is called.
     */
    private JDBCObjectFactory m_factory;

    /**
     * Volatile because isClosed and checkIfOpen read it without holding the monitor; it only goes
     * from false to true, and only after a disconnect that did not throw.
     */
    private volatile boolean m_isClosed;

    /**
     * Head of the warning chain, null when there are none; guarded by the monitor, since
     * addWarning, getWarnings and clearWarnings are all synchronized.
     */
    private SQLWarning m_warnings;

    /**
     * Client info is kept only in this object; getClientInfo() hands out a copy.
     */
    private final Properties m_clientInfo = new Properties();

    /**
     * Statements created here and not yet unregistered; guarded by the monitor and copied by close
     * before each entry is closed.
     */
    private final List<SStatement> m_statements = new ArrayList<>();

    /**
     * Calls the DSI layer, converting its ErrorException.
     */
    protected interface DSICall<T>
    {
        /**
         * Void DSI operations are written as lambdas that return null, as in commit and
         * setAutoCommit.
         */
        T call() throws ErrorException;
    }

    /**
     * Only stores the IConnection and URL, so no statement can be created until setObjectFactory
     * has also run.
     */
    public SConnection(IConnection connection, String url) throws SQLException
    {
        m_dsiConnection = connection;
        m_url = url;
        m_logger = connection.getConnectionLog();
        m_warningListener = this::addWarning;
    }

    void setObjectFactory(JDBCObjectFactory factory)
    {
        m_factory = factory;
    }

    JDBCObjectFactory getObjectFactory()
    {
        return m_factory;
    }

    protected IConnection getDSIConnection()
    {
        return m_dsiConnection;
    }

    /**
     * Returns the same IConnection as getDSIConnection, but publicly; SDatabaseMetaData casts it
     * to VConnection.
     */
    public IConnection getConnection()
    {
        return m_dsiConnection;
    }

    public IWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    /** @return the URL the connection was opened with. */
    public String getURL()
    {
        return m_url;
    }

    /**
     * Throws CONNECTION_CLOSED as a non-transient SQLException once close has succeeded; most
     * methods call it first, either directly or through dsi.
     */
    protected void checkIfOpen() throws SQLException
    {
        if (m_isClosed)
        {
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.CONNECTION_CLOSED, m_warningListener,
                ExceptionType.NON_TRANSIENT);
        }
    }

    /**
     * Checks the connection is open, then runs a DSI call.
     */
    protected <T> T dsi(DSICall<T> call) throws SQLException
    {
        // The open check runs first, so a closed connection fails with CONNECTION_CLOSED without
        // reaching the IConnection.
        checkIfOpen();
        try
        {
            return call.call();
        }
        catch (ErrorException e)
        {
            // Only ErrorException is converted; runtime exceptions thrown by the call pass through
            // unchanged.
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    private synchronized void addWarning(SQLWarning warning)
    {
        // Appends to the existing chain through ExceptionConverter.chain; it is synchronized so
        // that it pairs with getWarnings and clearWarnings.
        m_warnings = ExceptionConverter.chain(m_warnings, warning);
    }

    /**
     * Returns its argument, so a factory result can be registered inline.
     */
    private synchronized <T extends SStatement> T register(T statement)
    {
        m_statements.add(statement);
        return statement;
    }

    /**
     * Removing a statement that is not in the list leaves the list unchanged.
     */
    synchronized void unregister(SStatement statement)
    {
        m_statements.remove(statement);
    }

    /**
     * @return CONCUR_READ_ONLY; a forward-only, read-only request passes, others are downgraded
     * with a warning.
     */
    private int checkResultSetOptions(int type, int concurrency)
    {
        // Example: TYPE_SCROLL_INSENSITIVE with CONCUR_READ_ONLY fails the first test, so a
        // warning with SQLState 01S02 is chained and CONCUR_READ_ONLY is still returned; these
        // options never cause an error.
        if (ResultSet.TYPE_FORWARD_ONLY != type || ResultSet.CONCUR_READ_ONLY != concurrency)
        {
            addWarning(new SQLWarning("Result sets are forward only and read only", "01S02"));
        }
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public Statement createStatement() throws SQLException
    {
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public Statement createStatement(int type, int concurrency) throws SQLException
    {
        // The options are checked before dsi runs, so the warning is chained even when the
        // connection then proves closed; only the resulting concurrency reaches the factory, never
        // the type.
        final int checked = checkResultSetOptions(type, concurrency);
        // Each JDBC statement gets its own new IConnection statement and is registered so that
        // close can reach it.
        return register(m_factory.createStatement(dsi(m_dsiConnection::createStatement), this, checked));
    }

    @Override
    public Statement createStatement(int type, int concurrency, int holdability) throws SQLException
    {
        // The holdability argument is not checked; the call falls through to the two-argument
        // form.
        return createStatement(type, concurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException
    {
        final int checked = checkResultSetOptions(type, concurrency);
        // A prepared statement also starts from a plain IConnection statement; the SQL is given to
        // the factory, not prepared here.
        return register(m_factory.createPreparedStatement(sql, dsi(m_dsiConnection::createStatement), this, checked));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException
    {
        return prepareStatement(sql, type, concurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
    {
        // SStatement.checkNoGeneratedKeys vets the key flag first, and the flag is not passed on
        // to the ordinary prepare.
        SStatement.checkNoGeneratedKeys(autoGeneratedKeys);
        return prepareStatement(sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw unsupported(); }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException
    {
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException
    {
        final int checked = checkResultSetOptions(type, concurrency);
        // Callable statements follow the same path: options checked, new IConnection statement,
        // factory, then registration.
        return register(m_factory.createCallableStatement(sql, dsi(m_dsiConnection::createStatement), this, checked));
    }

    @Override
    public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException
    {
        return prepareCall(sql, type, concurrency);
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException
    {
        checkIfOpen();
        // A new metadata object is built on each call; only the open check runs here.
        return m_factory.createDatabaseMetaData(this, m_logger);
    }

    @Override
    public void close() throws SQLException
    {
        // A repeated close returns at once, without closing statements or disconnecting again.
        if (m_isClosed)
        {
            return;
        }
        final List<SStatement> statements;
        // The list is copied under the monitor and the statements are closed outside it, so the
        // loop is unaffected if a statement's close removes it through unregister.
        synchronized (this)
        {
            statements = new ArrayList<>(m_statements);
        }
        for (final SStatement statement : statements)
        {
            statement.close();
        }
        // Disconnect goes through dsi while the flag is still false; if it throws, the connection
        // stays marked open and a later close will try again.
        dsi(() -> { m_dsiConnection.disconnect(); return null; });
        m_isClosed = true;
    }

    @Override
    public boolean isClosed()
    {
        return m_isClosed;
    }

    @Override
    public boolean isValid(int timeout) throws SQLException
    {
        // Only the sign of the timeout is checked, so zero and any positive value behave the same;
        // the value is not passed to isAlive.
        if (timeout < 0)
        {
            throw ExceptionConverter.getInstance().toSQLException("HY024", "Negative timeout", 0, ExceptionType.DEFAULT);
        }
        // A closed connection reports false without calling isAlive.
        return !m_isClosed && m_dsiConnection.isAlive();
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        dsi(() -> { m_dsiConnection.setAutoCommit(autoCommit); return null; });
    }

    @Override
    public boolean getAutoCommit() throws SQLException
    {
        return dsi(m_dsiConnection::getAutoCommit);
    }

    @Override
    public void commit() throws SQLException
    {
        dsi(() -> { m_dsiConnection.commit(); return null; });
    }

    @Override
    public void rollback() throws SQLException
    {
        dsi(() -> { m_dsiConnection.rollback(); return null; });
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException
    {
        dsi(() -> { m_dsiConnection.setReadOnly(readOnly); return null; });
    }

    @Override
    public boolean isReadOnly() throws SQLException
    {
        return dsi(m_dsiConnection::isReadOnly);
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException
    {
        dsi(() -> { m_dsiConnection.setTransactionIsolation(level); return null; });
    }

    @Override
    public int getTransactionIsolation() throws SQLException
    {
        return dsi(m_dsiConnection::getTransactionIsolation);
    }

    @Override
    public String getCatalog() throws SQLException
    {
        return dsi(m_dsiConnection::getCatalog);
    }

    /** A connection stays in its database: the request is ignored, as JDBC allows. */
    @Override
    public void setCatalog(String catalog) throws SQLException
    {
        checkIfOpen();
    }

    @Override
    public String getSchema() throws SQLException
    {
        return dsi(m_dsiConnection::getSchema);
    }

    @Override
    public void setSchema(String schema) throws SQLException
    {
        dsi(() -> { m_dsiConnection.setSchema(schema); return null; });
    }

    @Override
    public synchronized SQLWarning getWarnings() throws SQLException
    {
        // A closed connection throws instead of returning its chain.
        checkIfOpen();
        return m_warnings;
    }

    @Override
    public synchronized void clearWarnings() throws SQLException
    {
        checkIfOpen();
        m_warnings = null;
    }

    /** The server's wire library handles JDBC escapes, so the text is already native. */
    @Override
    public String nativeSQL(String sql) throws SQLException
    {
        checkIfOpen();
        return sql;
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException
    {
        checkIfOpen();
        return Collections.emptyMap();
    }

    @Override
    public int getHoldability() throws SQLException
    {
        checkIfOpen();
        // A fixed answer that matches setHoldability, which accepts only this value.
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    /** Result sets are held in memory, so they outlive commits. */
    @Override
    public void setHoldability(int holdability) throws SQLException
    {
        checkIfOpen();
        if (ResultSet.HOLD_CURSORS_OVER_COMMIT != holdability)
        {
            throw unsupported();
        }
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException
    {
        // Properties rejects null values, so a null value removes the name instead; neither setter
        // checks whether the connection is open.
        if (null == value)
        {
            m_clientInfo.remove(name);
        }
        else
        {
            m_clientInfo.setProperty(name, value);
        }
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException
    {
        // Replaces every entry, so names missing from the argument are dropped.
        m_clientInfo.clear();
        m_clientInfo.putAll(properties);
    }

    @Override
    public String getClientInfo(String name) throws SQLException
    {
        checkIfOpen();
        return m_clientInfo.getProperty(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException
    {
        checkIfOpen();
        // Returns a copy, so changes the caller makes do not reach this connection's client info.
        final Properties copy = new Properties();
        copy.putAll(m_clientInfo);
        return copy;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Unwrapping is checked against this connection object itself.
        return WrapperUtilities.unwrap(iface, this);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return WrapperUtilities.isWrapperFor(iface, this);
    }

    @Override
    public int getNetworkTimeout() throws SQLException
    {
        checkIfOpen();
        // 0 is the JDBC value for no network timeout.
        return 0;
    }

    /**
     * These fail through ExceptionConverter.unsupported whether the connection is open or closed.
     */
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw unsupported(); }
    public void abort(Executor executor) throws SQLException { throw unsupported(); }
    public Savepoint setSavepoint() throws SQLException { throw unsupported(); }
    public Savepoint setSavepoint(String name) throws SQLException { throw unsupported(); }
    public void rollback(Savepoint savepoint) throws SQLException { throw unsupported(); }
    public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw unsupported(); }
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
    public Blob createBlob() throws SQLException { throw unsupported(); }
    public Clob createClob() throws SQLException { throw unsupported(); }
    public NClob createNClob() throws SQLException { throw unsupported(); }
    public SQLXML createSQLXML() throws SQLException { throw unsupported(); }
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw unsupported(); }
}
