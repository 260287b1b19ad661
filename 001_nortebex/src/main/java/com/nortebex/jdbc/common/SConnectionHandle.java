/*
 * Wraps an SConnection for one caller of an SPooledConnection, with a closed flag of its own.
 * Every delegated call first goes through connection(), which throws CONNECTION_CLOSED once the
 * handle is closed, even though the physical connection stays open. close marks the handle closed
 * and reports to the pooled connection only on the first call. Statements, warnings and session
 * settings made through the handle belong to the physical connection, not to the handle.
 */
package com.nortebex.jdbc.common;

import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.exceptions.JDBCMessageKey;
import com.nortebex.jdbc.common.utilities.WrapperUtilities;
import com.nortebex.support.exceptions.ExceptionType;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * A caller's handle on the physical connection of a pooled connection. Closing the handle leaves
 * the physical connection open and tells the pooled connection; every other call goes to the
 * physical connection while the handle is open.
 */
public abstract class SConnectionHandle implements Connection
{
    protected SConnection m_connection;

    protected SPooledConnection m_pooledConnection;

    /**
     * Set only by close; nothing else changes it, and it is never reset.
     */
    protected boolean m_isClosed;

    /**
     * Stores both objects; nothing is checked or opened here.
     */
    public SConnectionHandle(SConnection connection, SPooledConnection pooledConnection) throws SQLException
    {
        m_connection = connection;
        m_pooledConnection = pooledConnection;
    }

    protected void checkIfOpen() throws SQLException
    {
        if (m_isClosed)
        {
            // Reports through the physical connection's warning listener, because the handle has
            // no listener of its own.
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.CONNECTION_CLOSED,
                m_connection.getWarningListener(), ExceptionType.NON_TRANSIENT);
        }
    }

    private SConnection connection() throws SQLException
    {
        // Every delegated method goes through here, so the handle's flag is checked before the
        // physical connection runs any checks of its own.
        checkIfOpen();
        return m_connection;
    }

    @Override
    public void close() throws SQLException
    {
        if (!m_isClosed)
        {
            // The flag is set before onHandleClosed runs, so the handle is already unusable if the
            // notification throws, and a second close does nothing.
            m_isClosed = true;
            m_pooledConnection.onHandleClosed();
        }
    }

    @Override
    public boolean isClosed()
    {
        return m_isClosed;
    }

    @Override
    public boolean isValid(int timeout) throws SQLException
    {
        // A closed handle reports false instead of throwing; otherwise the physical connection
        // answers, including its error for a negative timeout.
        return !m_isClosed && m_connection.isValid(timeout);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Checks against the handle object, not against the physical SConnection.
        return WrapperUtilities.unwrap(iface, this);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return WrapperUtilities.isWrapperFor(iface, this);
    }

    /**
     * The methods below are plain pass-throughs after the open check; where SConnection throws
     * unsupported, as for abort, savepoints, createBlob and setTypeMap, the handle fails the same
     * way.
     */
    public void abort(Executor a) throws SQLException { connection().abort(a); }
    public void clearWarnings() throws SQLException { connection().clearWarnings(); }
    public void commit() throws SQLException { connection().commit(); }
    public Array createArrayOf(String a, Object[] b) throws SQLException { return connection().createArrayOf(a, b); }
    public Blob createBlob() throws SQLException { return connection().createBlob(); }
    public Clob createClob() throws SQLException { return connection().createClob(); }
    public NClob createNClob() throws SQLException { return connection().createNClob(); }
    public SQLXML createSQLXML() throws SQLException { return connection().createSQLXML(); }
    /**
     * Statements created through the handle are registered on the physical connection, so closing
     * the handle does not close them.
     */
    public Statement createStatement() throws SQLException { return connection().createStatement(); }
    public Statement createStatement(int a, int b, int c) throws SQLException { return connection().createStatement(a, b, c); }
    public Statement createStatement(int a, int b) throws SQLException { return connection().createStatement(a, b); }
    public Struct createStruct(String a, Object[] b) throws SQLException { return connection().createStruct(a, b); }
    public boolean getAutoCommit() throws SQLException { return connection().getAutoCommit(); }
    public String getCatalog() throws SQLException { return connection().getCatalog(); }
    public int getHoldability() throws SQLException { return connection().getHoldability(); }
    public DatabaseMetaData getMetaData() throws SQLException { return connection().getMetaData(); }
    public int getNetworkTimeout() throws SQLException { return connection().getNetworkTimeout(); }
    public String getSchema() throws SQLException { return connection().getSchema(); }
    public int getTransactionIsolation() throws SQLException { return connection().getTransactionIsolation(); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { return connection().getTypeMap(); }
    public SQLWarning getWarnings() throws SQLException { return connection().getWarnings(); }
    public boolean isReadOnly() throws SQLException { return connection().isReadOnly(); }
    public String nativeSQL(String a) throws SQLException { return connection().nativeSQL(a); }
    public CallableStatement prepareCall(String a, int b, int c, int d) throws SQLException { return connection().prepareCall(a, b, c, d); }
    public CallableStatement prepareCall(String a, int b, int c) throws SQLException { return connection().prepareCall(a, b, c); }
    public CallableStatement prepareCall(String a) throws SQLException { return connection().prepareCall(a); }
    public void releaseSavepoint(Savepoint a) throws SQLException { connection().releaseSavepoint(a); }
    public void rollback() throws SQLException { connection().rollback(); }
    public void rollback(Savepoint a) throws SQLException { connection().rollback(a); }
    public void setAutoCommit(boolean a) throws SQLException { connection().setAutoCommit(a); }
    public void setCatalog(String a) throws SQLException { connection().setCatalog(a); }
    public void setHoldability(int a) throws SQLException { connection().setHoldability(a); }
    public void setNetworkTimeout(Executor a, int b) throws SQLException { connection().setNetworkTimeout(a, b); }
    public void setReadOnly(boolean a) throws SQLException { connection().setReadOnly(a); }
    public Savepoint setSavepoint() throws SQLException { return connection().setSavepoint(); }
    public Savepoint setSavepoint(String a) throws SQLException { return connection().setSavepoint(a); }
    public void setSchema(String a) throws SQLException { connection().setSchema(a); }
    public void setTransactionIsolation(int a) throws SQLException { connection().setTransactionIsolation(a); }
    public void setTypeMap(Map<String, Class<?>> a) throws SQLException { connection().setTypeMap(a); }
}
