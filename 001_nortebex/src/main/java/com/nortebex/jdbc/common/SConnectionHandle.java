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

    protected boolean m_isClosed;

    public SConnectionHandle(SConnection connection, SPooledConnection pooledConnection) throws SQLException
    {
        m_connection = connection;
        m_pooledConnection = pooledConnection;
    }

    protected void checkIfOpen() throws SQLException
    {
        if (m_isClosed)
        {
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.CONNECTION_CLOSED,
                m_connection.getWarningListener(), ExceptionType.NON_TRANSIENT);
        }
    }

    private SConnection c() throws SQLException
    {
        checkIfOpen();
        return m_connection;
    }

    @Override
    public void close() throws SQLException
    {
        if (!m_isClosed)
        {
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
        return !m_isClosed && m_connection.isValid(timeout);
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

    public void abort(Executor a) throws SQLException { c().abort(a); }
    public void clearWarnings() throws SQLException { c().clearWarnings(); }
    public void commit() throws SQLException { c().commit(); }
    public Array createArrayOf(String a, Object[] b) throws SQLException { return c().createArrayOf(a, b); }
    public Blob createBlob() throws SQLException { return c().createBlob(); }
    public Clob createClob() throws SQLException { return c().createClob(); }
    public NClob createNClob() throws SQLException { return c().createNClob(); }
    public SQLXML createSQLXML() throws SQLException { return c().createSQLXML(); }
    public Statement createStatement() throws SQLException { return c().createStatement(); }
    public Statement createStatement(int a, int b, int c) throws SQLException { return c().createStatement(a, b, c); }
    public Statement createStatement(int a, int b) throws SQLException { return c().createStatement(a, b); }
    public Struct createStruct(String a, Object[] b) throws SQLException { return c().createStruct(a, b); }
    public boolean getAutoCommit() throws SQLException { return c().getAutoCommit(); }
    public String getCatalog() throws SQLException { return c().getCatalog(); }
    public int getHoldability() throws SQLException { return c().getHoldability(); }
    public DatabaseMetaData getMetaData() throws SQLException { return c().getMetaData(); }
    public int getNetworkTimeout() throws SQLException { return c().getNetworkTimeout(); }
    public String getSchema() throws SQLException { return c().getSchema(); }
    public int getTransactionIsolation() throws SQLException { return c().getTransactionIsolation(); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { return c().getTypeMap(); }
    public SQLWarning getWarnings() throws SQLException { return c().getWarnings(); }
    public boolean isReadOnly() throws SQLException { return c().isReadOnly(); }
    public String nativeSQL(String a) throws SQLException { return c().nativeSQL(a); }
    public CallableStatement prepareCall(String a, int b, int c, int d) throws SQLException { return c().prepareCall(a, b, c, d); }
    public CallableStatement prepareCall(String a, int b, int c) throws SQLException { return c().prepareCall(a, b, c); }
    public CallableStatement prepareCall(String a) throws SQLException { return c().prepareCall(a); }
    public void releaseSavepoint(Savepoint a) throws SQLException { c().releaseSavepoint(a); }
    public void rollback() throws SQLException { c().rollback(); }
    public void rollback(Savepoint a) throws SQLException { c().rollback(a); }
    public void setAutoCommit(boolean a) throws SQLException { c().setAutoCommit(a); }
    public void setCatalog(String a) throws SQLException { c().setCatalog(a); }
    public void setHoldability(int a) throws SQLException { c().setHoldability(a); }
    public void setNetworkTimeout(Executor a, int b) throws SQLException { c().setNetworkTimeout(a, b); }
    public void setReadOnly(boolean a) throws SQLException { c().setReadOnly(a); }
    public Savepoint setSavepoint() throws SQLException { return c().setSavepoint(); }
    public Savepoint setSavepoint(String a) throws SQLException { return c().setSavepoint(a); }
    public void setSchema(String a) throws SQLException { c().setSchema(a); }
    public void setTransactionIsolation(int a) throws SQLException { c().setTransactionIsolation(a); }
    public void setTypeMap(Map<String, Class<?>> a) throws SQLException { c().setTypeMap(a); }
}
