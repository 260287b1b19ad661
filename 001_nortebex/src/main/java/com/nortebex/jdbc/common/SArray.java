/*
 * Wraps a DSI array for JDBC callers and reads it again on each call: getArray copies the
 * requested slice into a new Java array whose component class comes from SResultSetMetaData for
 * the base type, while getResultSet leaves the slice to the subclass's createResultSet. Every read
 * first checks the freed flag, which free sets for good. The type-map overloads accept only a null
 * or empty map and then behave like the plain calls.
 */
package com.nortebex.jdbc.common;

import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.dataengine.interfaces.IArray;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.support.ILogger;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.ExceptionType;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;

/**
 * The java.sql.Array over a DSI array. getArray gives the elements as a Java array of the class
 * getObject gives for the element type; getResultSet gives a result set with the columns INDEX
 * (1-based) and VALUE.
 */
public abstract class SArray implements Array
{
    private final IArray m_array;

    private final IConnection m_connection;

    private final ILogger m_logger;

    protected IWarningListener m_warningListener;

    /**
     * A plain field with no synchronization; once true it never resets, so every later read fails
     * with HY010.
     */
    private boolean m_isFreed;

    public SArray(IArray array, IConnection connection, ILogger logger, IWarningListener warningListener)
    {
        m_array = array;
        m_connection = connection;
        m_logger = logger;
        m_warningListener = warningListener;
    }

    /**
     * @param index 1-based index of the first element.
     * @param count how many elements, at most.
     */
    protected abstract ResultSet createResultSet(long index, int count) throws SQLException;

    protected IConnection getParentConnection()
    {
        return m_connection;
    }

    public IArray getDSIArray()
    {
        return m_array;
    }

    public ILogger getLogger()
    {
        return m_logger;
    }

    private void checkIfFreed() throws SQLException
    {
        if (m_isFreed)
        {
            throw ExceptionConverter.getInstance().toSQLException("HY010", "The array has been freed", 0, ExceptionType.DEFAULT);
        }
    }

    @Override
    public String getBaseTypeName() throws SQLException
    {
        checkIfFreed();
        return m_array.getBaseTypeName();
    }

    @Override
    public int getBaseType() throws SQLException
    {
        checkIfFreed();
        return m_array.getBaseType();
    }

    @Override
    public Object getArray() throws SQLException
    {
        // Reads the length before any freed check; the check then runs in the two-argument
        // overload, so a freed array still fails.
        return getArray(1, m_array.getLength());
    }

    @Override
    public Object getArray(long index, int count) throws SQLException
    {
        checkIfFreed();
        // index is 1-based and count may be 0, giving an empty array; index 0 or a negative count
        // fails with 07009. A count past the end is left to getElements.
        if (index < 1 || count < 0)
        {
            throw ExceptionConverter.getInstance().toSQLException("07009", "Invalid array index or count", 0, ExceptionType.DEFAULT);
        }
        try
        {
            // The DSI array is 0-based, so index 1 with count 3 asks for elements 0 to 2; the
            // result is sized from what comes back, not from count.
            final Object[] elements = m_array.getElements(index - 1, count);
            final Object array = java.lang.reflect.Array.newInstance(
                Class.forName(SResultSetMetaData.getClassName(m_array.getBaseType())), elements.length);
            System.arraycopy(elements, 0, array, 0, elements.length);
            return array;
        }
        catch (ErrorException | ClassNotFoundException | ArrayStoreException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public ResultSet getResultSet() throws SQLException
    {
        checkIfFreed();
        return createResultSet(1, m_array.getLength());
    }

    @Override
    public ResultSet getResultSet(long index, int count) throws SQLException
    {
        checkIfFreed();
        // index and count go to createResultSet unchecked, unlike getArray.
        return createResultSet(index, count);
    }

    @Override
    public Object getArray(Map<String, Class<?>> map) throws SQLException
    {
        checkNoTypeMap(map);
        return getArray();
    }

    @Override
    public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException
    {
        checkNoTypeMap(map);
        return getArray(index, count);
    }

    @Override
    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException
    {
        checkNoTypeMap(map);
        return getResultSet();
    }

    @Override
    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException
    {
        checkNoTypeMap(map);
        return getResultSet(index, count);
    }

    @Override
    public void free()
    {
        // Only marks the array; the DSI array and connection stay referenced, and a second call
        // changes nothing.
        m_isFreed = true;
    }

    /** Type maps map user-defined types, which the driver does not have. */
    private static void checkNoTypeMap(Map<String, Class<?>> map) throws SQLException
    {
        // A null or empty map means no custom mapping and is accepted; any entry fails with 0A000.
        if (null != map && !map.isEmpty())
        {
            throw new SQLFeatureNotSupportedException("Type maps are not supported", "0A000");
        }
    }
}
