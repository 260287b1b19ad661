/*
 * Adds output parameters to the prepared statement: registerOutParameter rewrites a parameter's
 * metadata as OUT with a new SQL type, the inherited execution runs the call, and the typed
 * getters read values back through the query executor, each recording in m_wasNull whether the
 * value was SQL NULL. All reads go through out, which checks the index and the output mode and
 * turns DSI errors into SQLExceptions. Only index-based access is supported; every name-based
 * method and several stream, LOB and Calendar variants throw unsupported.
 */
package com.nortebex.jdbc.common;

import static com.nortebex.exceptions.ExceptionConverter.unsupported;

import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.dsi.dataengine.interfaces.IArray;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.ParameterMetadata;
import com.nortebex.dsi.dataengine.utilities.TypeMetadata;
import com.nortebex.exceptions.JDBCMessageKey;
import com.nortebex.support.exceptions.ErrorException;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * The java.sql.CallableStatement: a prepared procedure call whose parameters, by index, may be
 * registered as outputs and read back after the call.
 */
public abstract class SCallableStatement extends SPreparedStatement implements CallableStatement
{
    /**
     * Reflects only the last output read that reached the executor's value; false until one is
     * made, and unchanged by a read that fails before the value arrives.
     */
    private boolean m_wasNull;

    public SCallableStatement(String sql, IStatement statement, SConnection connection, int concurrency) throws SQLException
    {
        super(sql, statement, connection, concurrency, true);
    }

    /**
     * @return the value of an output parameter from the last execution.
     */
    protected DataWrapper getOutputParameterValue(int index) throws SQLException
    {
        // The index check comes first so an index out of range fails before the metadata list is
        // indexed at index - 1.
        checkParameterIndex(index);
        if (!getParameterMetadataList().get(index - 1).isOutput())
        {
            // A parameter whose metadata is not an output fails before the executor is asked.
            throw error(JDBCMessageKey.PARAMETER_NOT_OUTPUT);
        }
        try
        {
            // The executor takes the 1-based index directly, while the metadata list above is
            // 0-based.
            final DataWrapper value = getQueryExecutor().getOutputValue(index);
            m_wasNull = value.isNull();
            return value;
        }
        catch (ErrorException e)
        {
            throw convert(e);
        }
    }

    /**
     * The conversion runs after the read, so m_wasNull is already set even if conversion throws;
     * getOutputParameterValue converts its own DSI errors, and this catch handles those thrown by
     * the conversion.
     */
    private <T> T out(int index, SResultSet.Conversion<T> conversion) throws SQLException
    {
        try
        {
            return conversion.convert(getOutputParameterValue(index));
        }
        catch (ErrorException e)
        {
            throw convert(e);
        }
    }

    /**
     * Synchronized so the mode and type change happen together. Index 3 with Types.INTEGER sets
     * metadata entry 2 to OUT mode with INTEGER as its type, keeping the old type name, while the
     * other TypeMetadata arguments are fixed at 0, 0 and true whatever the parameter had; an INOUT
     * parameter becomes plain OUT.
     */
    @Override
    public synchronized void registerOutParameter(int index, int sqlType) throws SQLException
    {
        checkParameterIndex(index);
        final ParameterMetadata parameter = getParameterMetadataList().get(index - 1);
        parameter.setMode(ParameterMetaData.parameterModeOut);
        parameter.setTypeMetadata(new TypeMetadata(sqlType, parameter.getTypeMetadata().getTypeName(), 0, 0, true));
    }

    /**
     * The scale is ignored; registration is as in the two-argument form.
     */
    @Override
    public void registerOutParameter(int index, int sqlType, int scale) throws SQLException { registerOutParameter(index, sqlType); }
    /**
     * The type name is ignored; the parameter keeps its existing one.
     */
    @Override
    public void registerOutParameter(int index, int sqlType, String typeName) throws SQLException { registerOutParameter(index, sqlType); }
    /**
     * Reports the flag set by the last getter, not a fresh read, after checkIfOpen.
     */
    @Override
    public boolean wasNull() throws SQLException { checkIfOpen(); return m_wasNull; }
    /**
     * getString and getNString use the same varchar conversion, so national and plain strings come
     * back alike.
     */
    @Override
    public String getString(int index) throws SQLException { return out(index, DataWrapper::getVarChar); }
    @Override
    public String getNString(int index) throws SQLException { return out(index, DataWrapper::getVarChar); }
    /**
     * Primitive getters return whatever DataWrapper gives for SQL NULL; wasNull tells a NULL from
     * a real zero or false.
     */
    @Override
    public boolean getBoolean(int index) throws SQLException { return out(index, DataWrapper::getBoolean); }
    @Override
    public byte getByte(int index) throws SQLException { return out(index, DataWrapper::getByte); }
    @Override
    public short getShort(int index) throws SQLException { return out(index, DataWrapper::getShort); }
    @Override
    public int getInt(int index) throws SQLException { return out(index, DataWrapper::getInt); }
    @Override
    public long getLong(int index) throws SQLException { return out(index, DataWrapper::getLong); }
    @Override
    public float getFloat(int index) throws SQLException { return out(index, DataWrapper::getFloat); }
    @Override
    public double getDouble(int index) throws SQLException { return out(index, DataWrapper::getDouble); }
    @Override
    public BigDecimal getBigDecimal(int index) throws SQLException { return out(index, DataWrapper::getBigDecimal); }
    @Override
    public byte[] getBytes(int index) throws SQLException { return out(index, DataWrapper::getBytes); }
    /**
     * Date, Time and Timestamp come without a Calendar; the Calendar overloads below are
     * unsupported.
     */
    @Override
    public Date getDate(int index) throws SQLException { return out(index, DataWrapper::getDate); }
    @Override
    public Time getTime(int index) throws SQLException { return out(index, DataWrapper::getTime); }
    @Override
    public Timestamp getTimestamp(int index) throws SQLException { return out(index, DataWrapper::getTimestamp); }

    /**
     * Rounds HALF_UP to the given scale: 2.345 at scale 2 becomes 2.35, 2.344 becomes 2.34, and
     * 2.5 at scale 3 becomes 2.500. A null value stays null; a negative scale rounds left of the
     * point, so 1250 at scale -2 becomes 1.3E+3.
     */
    @Override
    @SuppressWarnings("deprecation")
    public BigDecimal getBigDecimal(int index, int scale) throws SQLException
    {
        final BigDecimal value = getBigDecimal(index);
        return null == value ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }

    /** An array value comes as getArray(index) gives it. */
    @Override
    public Object getObject(int index) throws SQLException
    {
        // The parameter is read once here and, for an IArray, again through getArray(index), so
        // the raw DSI array is never returned.
        final Object value = out(index, DataWrapper::getObject);
        return value instanceof IArray ? getArray(index) : value;
    }

    @Override
    public <T> T getObject(int index, Class<T> type) throws SQLException
    {
        // Only the exact Array.class takes the getArray path; every other type, subinterfaces
        // included, goes through SResultSet.convert on the read value.
        return Array.class == type ? type.cast(getArray(index)) : out(index, w -> SResultSet.convert(w, type));
    }

    /**
     * From here to the end, each method throws unsupported: the LOB, stream, Ref, RowId, SQLXML,
     * URL and Calendar forms by index, and every form that names a parameter instead of numbering
     * it.
     */
    public Blob getBlob(int a) throws SQLException { throw unsupported(); }
    /**
     * A character stream is not offered even though getString works on the same parameter.
     */
    public Reader getCharacterStream(int a) throws SQLException { throw unsupported(); }
    public Clob getClob(int a) throws SQLException { throw unsupported(); }
    public Date getDate(int a, Calendar b) throws SQLException { throw unsupported(); }
    public Reader getNCharacterStream(int a) throws SQLException { throw unsupported(); }
    public NClob getNClob(int a) throws SQLException { throw unsupported(); }
    /**
     * Unlike SArray, a type map is rejected even when null or empty.
     */
    public Object getObject(int a, Map<String, Class<?>> b) throws SQLException { throw unsupported(); }
    public Ref getRef(int a) throws SQLException { throw unsupported(); }
    public RowId getRowId(int a) throws SQLException { throw unsupported(); }
    public SQLXML getSQLXML(int a) throws SQLException { throw unsupported(); }
    public Time getTime(int a, Calendar b) throws SQLException { throw unsupported(); }
    public Timestamp getTimestamp(int a, Calendar b) throws SQLException { throw unsupported(); }
    public URL getURL(int a) throws SQLException { throw unsupported(); }
    /**
     * Name-based access, getters and setters alike, is wholly unsupported, so callers must address
     * parameters by their 1-based index.
     */
    public Array getArray(String a) throws SQLException { throw unsupported(); }
    public BigDecimal getBigDecimal(String a) throws SQLException { throw unsupported(); }
    public Blob getBlob(String a) throws SQLException { throw unsupported(); }
    public boolean getBoolean(String a) throws SQLException { throw unsupported(); }
    public byte getByte(String a) throws SQLException { throw unsupported(); }
    public byte[] getBytes(String a) throws SQLException { throw unsupported(); }
    public Reader getCharacterStream(String a) throws SQLException { throw unsupported(); }
    public Clob getClob(String a) throws SQLException { throw unsupported(); }
    public Date getDate(String a, Calendar b) throws SQLException { throw unsupported(); }
    public Date getDate(String a) throws SQLException { throw unsupported(); }
    public double getDouble(String a) throws SQLException { throw unsupported(); }
    public float getFloat(String a) throws SQLException { throw unsupported(); }
    public int getInt(String a) throws SQLException { throw unsupported(); }
    public long getLong(String a) throws SQLException { throw unsupported(); }
    public Reader getNCharacterStream(String a) throws SQLException { throw unsupported(); }
    public NClob getNClob(String a) throws SQLException { throw unsupported(); }
    public String getNString(String a) throws SQLException { throw unsupported(); }
    public <T> T getObject(String a, Class<T> b) throws SQLException { throw unsupported(); }
    public Object getObject(String a, Map<String, Class<?>> b) throws SQLException { throw unsupported(); }
    public Object getObject(String a) throws SQLException { throw unsupported(); }
    public Ref getRef(String a) throws SQLException { throw unsupported(); }
    public RowId getRowId(String a) throws SQLException { throw unsupported(); }
    public SQLXML getSQLXML(String a) throws SQLException { throw unsupported(); }
    public short getShort(String a) throws SQLException { throw unsupported(); }
    public String getString(String a) throws SQLException { throw unsupported(); }
    public Time getTime(String a, Calendar b) throws SQLException { throw unsupported(); }
    public Time getTime(String a) throws SQLException { throw unsupported(); }
    public Timestamp getTimestamp(String a, Calendar b) throws SQLException { throw unsupported(); }
    public Timestamp getTimestamp(String a) throws SQLException { throw unsupported(); }
    public URL getURL(String a) throws SQLException { throw unsupported(); }
    /**
     * An output parameter can only be registered by index; these name forms throw before any
     * metadata changes.
     */
    public void registerOutParameter(String a, int b, String c) throws SQLException { throw unsupported(); }
    public void registerOutParameter(String a, int b, int c) throws SQLException { throw unsupported(); }
    public void registerOutParameter(String a, int b) throws SQLException { throw unsupported(); }
    public void setAsciiStream(String a, InputStream b, int c) throws SQLException { throw unsupported(); }
    public void setAsciiStream(String a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void setAsciiStream(String a, InputStream b) throws SQLException { throw unsupported(); }
    public void setBigDecimal(String a, BigDecimal b) throws SQLException { throw unsupported(); }
    public void setBinaryStream(String a, InputStream b, int c) throws SQLException { throw unsupported(); }
    public void setBinaryStream(String a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void setBinaryStream(String a, InputStream b) throws SQLException { throw unsupported(); }
    public void setBlob(String a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void setBlob(String a, InputStream b) throws SQLException { throw unsupported(); }
    public void setBlob(String a, Blob b) throws SQLException { throw unsupported(); }
    public void setBoolean(String a, boolean b) throws SQLException { throw unsupported(); }
    public void setByte(String a, byte b) throws SQLException { throw unsupported(); }
    public void setBytes(String a, byte[] b) throws SQLException { throw unsupported(); }
    public void setCharacterStream(String a, Reader b, int c) throws SQLException { throw unsupported(); }
    public void setCharacterStream(String a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void setCharacterStream(String a, Reader b) throws SQLException { throw unsupported(); }
    public void setClob(String a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void setClob(String a, Reader b) throws SQLException { throw unsupported(); }
    public void setClob(String a, Clob b) throws SQLException { throw unsupported(); }
    public void setDate(String a, Date b, Calendar c) throws SQLException { throw unsupported(); }
    public void setDate(String a, Date b) throws SQLException { throw unsupported(); }
    public void setDouble(String a, double b) throws SQLException { throw unsupported(); }
    public void setFloat(String a, float b) throws SQLException { throw unsupported(); }
    public void setInt(String a, int b) throws SQLException { throw unsupported(); }
    public void setLong(String a, long b) throws SQLException { throw unsupported(); }
    public void setNCharacterStream(String a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void setNCharacterStream(String a, Reader b) throws SQLException { throw unsupported(); }
    public void setNClob(String a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void setNClob(String a, Reader b) throws SQLException { throw unsupported(); }
    public void setNClob(String a, NClob b) throws SQLException { throw unsupported(); }
    public void setNString(String a, String b) throws SQLException { throw unsupported(); }
    public void setNull(String a, int b, String c) throws SQLException { throw unsupported(); }
    public void setNull(String a, int b) throws SQLException { throw unsupported(); }
    public void setObject(String a, Object b, int c, int d) throws SQLException { throw unsupported(); }
    public void setObject(String a, Object b, int c) throws SQLException { throw unsupported(); }
    public void setObject(String a, Object b) throws SQLException { throw unsupported(); }
    public void setRowId(String a, RowId b) throws SQLException { throw unsupported(); }
    public void setSQLXML(String a, SQLXML b) throws SQLException { throw unsupported(); }
    public void setShort(String a, short b) throws SQLException { throw unsupported(); }
    public void setString(String a, String b) throws SQLException { throw unsupported(); }
    public void setTime(String a, Time b, Calendar c) throws SQLException { throw unsupported(); }
    public void setTime(String a, Time b) throws SQLException { throw unsupported(); }
    public void setTimestamp(String a, Timestamp b, Calendar c) throws SQLException { throw unsupported(); }
    public void setTimestamp(String a, Timestamp b) throws SQLException { throw unsupported(); }
    public void setURL(String a, URL b) throws SQLException { throw unsupported(); }
}
