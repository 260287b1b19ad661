/*
 * Stands in for an S4PreparedStatement handed out through a pooled connection. Every
 * PreparedStatement call is forwarded to the wrapped statement with the same arguments, and its
 * result or exception comes back unchanged. Openness checks, locking and error conversion
 * therefore all happen in the wrapped statement, not here. The pooled connection is only held for
 * getPooledConnection and takes no part in any forwarded call. Closing the handle closes the
 * wrapped statement itself, so any other reference to that statement sees it closed too.
 */
package com.nortebex.jdbc.jdbc4;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A prepared statement made through a pooled connection's handle: it works as the statement it
 * wraps, and keeps the pooled connection it belongs to.
 */
public class S4PreparedStatementHandle implements PreparedStatement
{
    /**
     * Kept only so callers can find the pooled connection this handle came from; nothing here
     * reads it otherwise.
     */
    private final S4PooledConnection m_pooledConnection;

    /**
     * Target of every call; it is not checked for null, so a null statement makes every forwarded
     * method throw NullPointerException.
     */
    private final S4PreparedStatement m_statement;

    public S4PreparedStatementHandle(S4PooledConnection pooledConnection, S4PreparedStatement statement)
    {
        // Stores both references as given, with no checks and no registration with the pooled
        // connection.
        m_pooledConnection = pooledConnection;
        m_statement = statement;
    }

    public S4PooledConnection getPooledConnection()
    {
        // Always the object given at construction, since the field is final.
        return m_pooledConnection;
    }

    public void addBatch() throws SQLException { m_statement.addBatch(); }
    /**
     * In SStatement, addBatch(String), cancel, clearBatch, closeOnCompletion, executeBatch,
     * getGeneratedKeys, setCursorName, setMaxFieldSize and the column-index and column-name
     * execute forms all throw the unsupported exception, so forwarding them passes that exception
     * on.
     */
    public void addBatch(String a) throws SQLException { m_statement.addBatch(a); }
    public void cancel() throws SQLException { m_statement.cancel(); }
    public void clearBatch() throws SQLException { m_statement.clearBatch(); }
    public void clearParameters() throws SQLException { m_statement.clearParameters(); }
    public void clearWarnings() throws SQLException { m_statement.clearWarnings(); }
    /**
     * Closes the wrapped statement itself; in SStatement a second close returns at once, and
     * afterwards isClosed answers true.
     */
    public void close() throws SQLException { m_statement.close(); }
    public void closeOnCompletion() throws SQLException { m_statement.closeOnCompletion(); }
    public boolean execute() throws SQLException { return m_statement.execute(); }
    public boolean execute(String a, int[] b) throws SQLException { return m_statement.execute(a, b); }
    public boolean execute(String a, String[] b) throws SQLException { return m_statement.execute(a, b); }
    /**
     * In SStatement only Statement.NO_GENERATED_KEYS is accepted here and in the matching
     * executeUpdate form; other values throw before any SQL runs.
     */
    public boolean execute(String a, int b) throws SQLException { return m_statement.execute(a, b); }
    /**
     * SStatement's form of this call closes the previous query executor and creates a new one for
     * the given text.
     */
    public boolean execute(String a) throws SQLException { return m_statement.execute(a); }
    public int[] executeBatch() throws SQLException { return m_statement.executeBatch(); }
    public ResultSet executeQuery() throws SQLException { return m_statement.executeQuery(); }
    public ResultSet executeQuery(String a) throws SQLException { return m_statement.executeQuery(a); }
    public int executeUpdate() throws SQLException { return m_statement.executeUpdate(); }
    public int executeUpdate(String a, int[] b) throws SQLException { return m_statement.executeUpdate(a, b); }
    public int executeUpdate(String a, String[] b) throws SQLException { return m_statement.executeUpdate(a, b); }
    public int executeUpdate(String a, int b) throws SQLException { return m_statement.executeUpdate(a, b); }
    public int executeUpdate(String a) throws SQLException { return m_statement.executeUpdate(a); }
    /**
     * Returns whatever the wrapped statement reports; in SStatement that is its parent
     * SConnection, not an object tied to the pooled connection.
     */
    public Connection getConnection() throws SQLException { return m_statement.getConnection(); }
    /**
     * SStatement fixes this at FETCH_FORWARD, and setFetchDirection below accepts nothing else.
     */
    public int getFetchDirection() throws SQLException { return m_statement.getFetchDirection(); }
    public int getFetchSize() throws SQLException { return m_statement.getFetchSize(); }
    public ResultSet getGeneratedKeys() throws SQLException { return m_statement.getGeneratedKeys(); }
    public int getMaxFieldSize() throws SQLException { return m_statement.getMaxFieldSize(); }
    public int getMaxRows() throws SQLException { return m_statement.getMaxRows(); }
    public ResultSetMetaData getMetaData() throws SQLException { return m_statement.getMetaData(); }
    public boolean getMoreResults() throws SQLException { return m_statement.getMoreResults(); }
    /**
     * In SStatement the argument is ignored: the current result set is always closed before moving
     * to the next result.
     */
    public boolean getMoreResults(int a) throws SQLException { return m_statement.getMoreResults(a); }
    /**
     * The wrapped S4PreparedStatement builds this once and returns the same object on later calls.
     */
    public ParameterMetaData getParameterMetaData() throws SQLException { return m_statement.getParameterMetaData(); }
    public int getQueryTimeout() throws SQLException { return m_statement.getQueryTimeout(); }
    public ResultSet getResultSet() throws SQLException { return m_statement.getResultSet(); }
    public int getResultSetConcurrency() throws SQLException { return m_statement.getResultSetConcurrency(); }
    public int getResultSetHoldability() throws SQLException { return m_statement.getResultSetHoldability(); }
    public int getResultSetType() throws SQLException { return m_statement.getResultSetType(); }
    /**
     * SStatement clamps the count to Integer.MAX_VALUE; -1 means the current result is a result
     * set or there are none left.
     */
    public int getUpdateCount() throws SQLException { return m_statement.getUpdateCount(); }
    public SQLWarning getWarnings() throws SQLException { return m_statement.getWarnings(); }
    public boolean isCloseOnCompletion() throws SQLException { return m_statement.isCloseOnCompletion(); }
    /**
     * Unlike most forwarded calls, SStatement answers this without checking the connection, so it
     * still answers after the connection is closed.
     */
    public boolean isClosed() throws SQLException { return m_statement.isClosed(); }
    public boolean isPoolable() throws SQLException { return m_statement.isPoolable(); }
    /**
     * Asked of the wrapped statement, so this is true for types it is an instance of, such as
     * S4PreparedStatement, and false for S4PreparedStatementHandle itself.
     */
    public boolean isWrapperFor(Class<?> a) throws SQLException { return m_statement.isWrapperFor(a); }
    /**
     * Every setter passes the parameter index and value through unchanged; index ranges and value
     * conversion are left entirely to the wrapped statement.
     */
    public void setArray(int a, Array b) throws SQLException { m_statement.setArray(a, b); }
    public void setAsciiStream(int a, InputStream b, int c) throws SQLException { m_statement.setAsciiStream(a, b, c); }
    public void setAsciiStream(int a, InputStream b, long c) throws SQLException { m_statement.setAsciiStream(a, b, c); }
    public void setAsciiStream(int a, InputStream b) throws SQLException { m_statement.setAsciiStream(a, b); }
    public void setBigDecimal(int a, BigDecimal b) throws SQLException { m_statement.setBigDecimal(a, b); }
    public void setBinaryStream(int a, InputStream b, int c) throws SQLException { m_statement.setBinaryStream(a, b, c); }
    public void setBinaryStream(int a, InputStream b, long c) throws SQLException { m_statement.setBinaryStream(a, b, c); }
    public void setBinaryStream(int a, InputStream b) throws SQLException { m_statement.setBinaryStream(a, b); }
    public void setBlob(int a, InputStream b, long c) throws SQLException { m_statement.setBlob(a, b, c); }
    public void setBlob(int a, InputStream b) throws SQLException { m_statement.setBlob(a, b); }
    public void setBlob(int a, Blob b) throws SQLException { m_statement.setBlob(a, b); }
    public void setBoolean(int a, boolean b) throws SQLException { m_statement.setBoolean(a, b); }
    public void setByte(int a, byte b) throws SQLException { m_statement.setByte(a, b); }
    public void setBytes(int a, byte[] b) throws SQLException { m_statement.setBytes(a, b); }
    public void setCharacterStream(int a, Reader b, int c) throws SQLException { m_statement.setCharacterStream(a, b, c); }
    public void setCharacterStream(int a, Reader b, long c) throws SQLException { m_statement.setCharacterStream(a, b, c); }
    public void setCharacterStream(int a, Reader b) throws SQLException { m_statement.setCharacterStream(a, b); }
    public void setClob(int a, Reader b, long c) throws SQLException { m_statement.setClob(a, b, c); }
    public void setClob(int a, Reader b) throws SQLException { m_statement.setClob(a, b); }
    public void setClob(int a, Clob b) throws SQLException { m_statement.setClob(a, b); }
    public void setCursorName(String a) throws SQLException { m_statement.setCursorName(a); }
    public void setDate(int a, Date b, Calendar c) throws SQLException { m_statement.setDate(a, b, c); }
    public void setDate(int a, Date b) throws SQLException { m_statement.setDate(a, b); }
    public void setDouble(int a, double b) throws SQLException { m_statement.setDouble(a, b); }
    /**
     * SStatement always processes escapes, so passing false throws the unsupported exception.
     */
    public void setEscapeProcessing(boolean a) throws SQLException { m_statement.setEscapeProcessing(a); }
    public void setFetchDirection(int a) throws SQLException { m_statement.setFetchDirection(a); }
    /**
     * In SStatement the new size applies to result sets created afterwards; one that is already
     * open is not changed by this call.
     */
    public void setFetchSize(int a) throws SQLException { m_statement.setFetchSize(a); }
    public void setFloat(int a, float b) throws SQLException { m_statement.setFloat(a, b); }
    public void setInt(int a, int b) throws SQLException { m_statement.setInt(a, b); }
    public void setLong(int a, long b) throws SQLException { m_statement.setLong(a, b); }
    public void setMaxFieldSize(int a) throws SQLException { m_statement.setMaxFieldSize(a); }
    /**
     * setMaxRows and setQueryTimeout are cached by SStatement and passed on to its DSI statement;
     * the matching getters return the cached value.
     */
    public void setMaxRows(int a) throws SQLException { m_statement.setMaxRows(a); }
    public void setNCharacterStream(int a, Reader b, long c) throws SQLException { m_statement.setNCharacterStream(a, b, c); }
    public void setNCharacterStream(int a, Reader b) throws SQLException { m_statement.setNCharacterStream(a, b); }
    public void setNClob(int a, Reader b, long c) throws SQLException { m_statement.setNClob(a, b, c); }
    public void setNClob(int a, Reader b) throws SQLException { m_statement.setNClob(a, b); }
    public void setNClob(int a, NClob b) throws SQLException { m_statement.setNClob(a, b); }
    public void setNString(int a, String b) throws SQLException { m_statement.setNString(a, b); }
    public void setNull(int a, int b, String c) throws SQLException { m_statement.setNull(a, b, c); }
    public void setNull(int a, int b) throws SQLException { m_statement.setNull(a, b); }
    public void setObject(int a, Object b, int c, int d) throws SQLException { m_statement.setObject(a, b, c, d); }
    public void setObject(int a, Object b, int c) throws SQLException { m_statement.setObject(a, b, c); }
    public void setObject(int a, Object b) throws SQLException { m_statement.setObject(a, b); }
    /**
     * SStatement accepts and ignores the hint, so isPoolable keeps answering false.
     */
    public void setPoolable(boolean a) throws SQLException { m_statement.setPoolable(a); }
    public void setQueryTimeout(int a) throws SQLException { m_statement.setQueryTimeout(a); }
    public void setRef(int a, Ref b) throws SQLException { m_statement.setRef(a, b); }
    public void setRowId(int a, RowId b) throws SQLException { m_statement.setRowId(a, b); }
    public void setSQLXML(int a, SQLXML b) throws SQLException { m_statement.setSQLXML(a, b); }
    public void setShort(int a, short b) throws SQLException { m_statement.setShort(a, b); }
    public void setString(int a, String b) throws SQLException { m_statement.setString(a, b); }
    public void setTime(int a, Time b, Calendar c) throws SQLException { m_statement.setTime(a, b, c); }
    public void setTime(int a, Time b) throws SQLException { m_statement.setTime(a, b); }
    public void setTimestamp(int a, Timestamp b, Calendar c) throws SQLException { m_statement.setTimestamp(a, b, c); }
    public void setTimestamp(int a, Timestamp b) throws SQLException { m_statement.setTimestamp(a, b); }
    public void setURL(int a, URL b) throws SQLException { m_statement.setURL(a, b); }
    public void setUnicodeStream(int a, InputStream b, int c) throws SQLException { m_statement.setUnicodeStream(a, b, c); }
    /**
     * Returns the wrapped statement, not this handle, when asked for PreparedStatement or
     * S4PreparedStatement; for the handle's own class it throws.
     */
    public <T> T unwrap(Class<T> a) throws SQLException { return m_statement.unwrap(a); }
}
