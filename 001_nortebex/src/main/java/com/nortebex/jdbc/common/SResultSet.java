/*
 * Presents a DSI result set through java.sql.ResultSet, for reading only. Every typed getter goes
 * through value, which calls getData to check that the set is open, that the column is in range
 * and that the cursor is on a row, fills a fresh DataWrapper from the DSI result set, then applies
 * a DataWrapper conversion; ErrorException from either step becomes SQLException. Label getters
 * first resolve the label with findColumn against a lower-cased map built once in the constructor.
 * Warnings from the DSI layer arrive through a listener registered at construction and are chained
 * into m_warnings, and next and close drive the DSI cursor.
 */
package com.nortebex.jdbc.common;

import static com.nortebex.exceptions.ExceptionConverter.unsupported;

import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.dataengine.interfaces.IArray;
import com.nortebex.dsi.dataengine.interfaces.IColumn;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.exceptions.IncorrectTypeException;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.exceptions.JDBCMessageKey;
import com.nortebex.jdbc.common.utilities.WrapperUtilities;
import com.nortebex.support.ILogger;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.ExceptionType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The java.sql.ResultSet over a DSI result set: values of the current row are read into a
 * DataWrapper and converted to the type each getter asks for. Cursor movement is left to
 * subclasses; updates are not supported.
 */
public abstract class SResultSet implements ResultSet
{
    /**
     * Converts a DSI value to a Java type.
     */
    public interface Conversion<T>
    {
        /**
         * Receives the wrapper holding one column value of the current row; the entries of
         * CONVERSIONS and the typed getters are method references to DataWrapper getters, so the
         * wrapper decides whether its value can become the target type.
         */
        T convert(DataWrapper value) throws ErrorException;
    }

    /** The conversions getObject(column, type) offers, beyond the value's own type. */
    private static final Map<Class<?>, Conversion<?>> CONVERSIONS = new HashMap<>();

    /**
     * Filled once at class load; keys are exact classes, so a type that is not a key, such as
     * Object or a subclass of a key, makes convert fall back to the value's own object.
     */
    static
    {
        CONVERSIONS.put(String.class, DataWrapper::getVarChar);
        CONVERSIONS.put(Boolean.class, DataWrapper::getBoolean);
        CONVERSIONS.put(Byte.class, DataWrapper::getByte);
        CONVERSIONS.put(Short.class, DataWrapper::getShort);
        CONVERSIONS.put(Integer.class, DataWrapper::getInt);
        CONVERSIONS.put(Long.class, DataWrapper::getLong);
        CONVERSIONS.put(Float.class, DataWrapper::getFloat);
        CONVERSIONS.put(Double.class, DataWrapper::getDouble);
        CONVERSIONS.put(BigDecimal.class, DataWrapper::getBigDecimal);
        CONVERSIONS.put(byte[].class, DataWrapper::getBytes);
        CONVERSIONS.put(Date.class, DataWrapper::getDate);
        CONVERSIONS.put(Time.class, DataWrapper::getTime);
        CONVERSIONS.put(Timestamp.class, DataWrapper::getTimestamp);
        // The java.time entries go through the java.sql getters and then call toLocalDate,
        // toLocalTime or toLocalDateTime, so they accept just what getDate, getTime and
        // getTimestamp accept.
        CONVERSIONS.put(LocalDate.class, w -> w.getDate().toLocalDate());
        CONVERSIONS.put(LocalTime.class, w -> w.getTime().toLocalTime());
        CONVERSIONS.put(LocalDateTime.class, w -> w.getTimestamp().toLocalDateTime());
    }

    /**
     * Set false only by close, which tests it so that a second close does nothing; isClosed
     * returns its negation.
     */
    protected boolean m_isOpen = true;

    /**
     * One listener instance, routed to addWarning, is registered with the DSI result set and also
     * handed to the metadata and to every ExceptionConverter call, so warnings from all of them
     * land in m_warnings.
     */
    protected IWarningListener m_warningListener;

    protected ILogger m_logger;

    /**
     * Null for the result set of an array, in which case getStatement returns null.
     */
    private final SStatement m_parentStatement;

    private final IResultSet m_dsiResultSet;

    /**
     * Never null, since the constructor substitutes an empty list; with no columns every index
     * fails the range check in getData and every label fails findColumn.
     */
    private final List<? extends IColumn> m_columns;

    /**
     * Keys are labels lower-cased with Locale.ROOT; values are 1-based column numbers as JDBC
     * callers use them.
     */
    private Map<String, Integer> m_columnNameMap;

    /**
     * Head of a warning chain; addWarning, getWarnings and clearWarnings are all synchronized so a
     * warning arriving from the DSI layer is not lost during a clear.
     */
    private SQLWarning m_warnings;

    /** 1-based number of the current row; 0 before the first. */
    protected int m_row;

    /** True while the cursor is on a row. */
    protected boolean m_isOnRow;

    /**
     * Written by every successful getData, including the reads behind label, stream and scaled
     * getters, so wasNull always describes the most recent read.
     */
    private boolean m_wasNull;

    /**
     * Stored and returned as given, with no range check.
     */
    private int m_fetchSize;

    /**
     * @param statement the statement that made the result set; null for the result set of an array.
     */
    protected SResultSet(SStatement statement, IResultSet resultSet, ILogger logger) throws SQLException
    {
        // May be null, per the constructor's contract; methods that follow it must not be called
        // then.
        m_parentStatement = statement;
        m_dsiResultSet = resultSet;
        m_logger = logger;
        // A null column list becomes an empty list so that no later method has to test m_columns
        // for null.
        m_columns = null == resultSet.getSelectColumns() ? new ArrayList<>() : resultSet.getSelectColumns();
        // Kept in a field so the same listener instance is registered here and passed on later.
        m_warningListener = this::addWarning;
        resultSet.registerWarningListener(m_warningListener);
        // Must run after m_columns is set, since the map is built from it.
        initializeColumnNameMap();
    }

    /**
     * Maps each column label (case-insensitively) to its 1-based index; the first of equal labels wins.
     */
    protected void initializeColumnNameMap()
    {
        // Built in a local map and assigned whole at the end, so findColumn never sees a
        // half-filled map.
        final Map<String, Integer> map = new HashMap<>();
        for (int i = 0; i < m_columns.size(); i++)
        {
            // putIfAbsent keeps the first label; for labels "ID", "Name", "id" the map is {"id"=1,
            // "name"=2}, and the third column is reachable only by its index.
            map.putIfAbsent(m_columns.get(i).getLabel().toLowerCase(Locale.ROOT), i + 1);
        }
        m_columnNameMap = map;
    }

    /**
     * Every public getter and getData call this first, so a subclass decides here what a closed
     * result set throws.
     */
    protected abstract void checkIfOpen() throws SQLException;

    /** @return the DSI connection the result set's statement belongs to. */
    protected IConnection getParentConnection() throws SQLException
    {
        // Follows the parent statement to its connection and then to the DSI connection, so it
        // needs a result set that has a statement.
        return m_parentStatement.getParentConnection().getConnection();
    }

    protected IResultSet getDSIResultSet()
    {
        return m_dsiResultSet;
    }

    /**
     * Wraps an array value in the java.sql.Array of this result set's version.
     */
    protected Array createArray(IArray array) throws SQLException
    {
        // The base version throws the unsupported exception, so getObject on an array value and
        // getArray both fail unless a subclass overrides this.
        throw unsupported();
    }

    protected SQLException convert(Exception e)
    {
        // Routes any exception through the shared ExceptionConverter together with the warning
        // listener and logger, so every failure reaches the caller as SQLException.
        return ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
    }

    protected SQLException error(JDBCMessageKey key)
    {
        // Builds an SQLException from a message key with the default exception type; used for a
        // bad column index, an unknown label and a missing current row.
        return ExceptionConverter.getInstance().toSQLException(key, m_warningListener, ExceptionType.DEFAULT);
    }

    private synchronized void addWarning(SQLWarning warning)
    {
        // ExceptionConverter.chain combines the existing chain with the new warning; the lock
        // keeps concurrent DSI warnings and clearWarnings from overwriting each other.
        m_warnings = ExceptionConverter.chain(m_warnings, warning);
    }

    /**
     * Converts a value to a type: one of CONVERSIONS, or the value's own type.
     */
    static <T> T convert(DataWrapper value, Class<T> type) throws ErrorException
    {
        // Null when the type is not a key, which selects the value's own object below.
        final Conversion<?> conversion = CONVERSIONS.get(type);
        // A NULL value gives null for every type without calling any conversion; otherwise the
        // mapped conversion runs, or getObject when there is none.
        final Object converted = value.isNull() ? null : null != conversion ? conversion.convert(value) : value.getObject();
        // The check catches values whose own type does not match: asking for a type that is not a
        // key while the value's object is an Integer fails here, whereas asking for Long uses
        // getLong and yields a Long that passes.
        if (null != converted && !type.isInstance(converted))
        {
            // The error carries SQLState 22018 and shows the value as text via getVarChar; convert
            // in the caller turns it into SQLException.
            throw new IncorrectTypeException("22018", "Cannot convert " + value.getVarChar() + " to " + type.getName());
        }
        return type.cast(converted);
    }

    /**
     * Reads a value of the current row.
     */
    protected synchronized DataWrapper getData(int column) throws SQLException
    {
        // The checks run in this order, so with three columns a request for column 4 reports an
        // invalid index even when the cursor is off a row.
        checkIfOpen();
        if (column < 1 || column > m_columns.size())
        {
            throw error(JDBCMessageKey.INVALID_COLUMN_INDEX);
        }
        // Before the first next, after the last row and after close, m_isOnRow is false and every
        // getter fails here.
        if (!m_isOnRow)
        {
            throw error(JDBCMessageKey.NO_CURRENT_ROW);
        }
        // A fresh wrapper per read keeps one read's value from showing up in another.
        final DataWrapper value = new DataWrapper();
        try
        {
            // DSI columns are 0-based while JDBC columns are 1-based, hence column - 1.
            m_dsiResultSet.getData(column - 1, 0, -1, value);
        }
        catch (ErrorException e)
        {
            throw convert(e);
        }
        // Set only after a successful read, so a failed read leaves the previous wasNull answer in
        // place.
        m_wasNull = value.isNull();
        return value;
    }

    /**
     * Shared by all typed getters: getData already turns its own ErrorException into SQLException,
     * and this catch handles ErrorException thrown by the conversion.
     */
    private <T> T value(int column, Conversion<T> conversion) throws SQLException
    {
        try
        {
            return conversion.convert(getData(column));
        }
        catch (ErrorException e)
        {
            throw convert(e);
        }
    }

    @Override
    public synchronized boolean next() throws SQLException
    {
        checkIfOpen();
        try
        {
            // The DSI cursor reports whether a row exists; the flag gates every getData call.
            m_isOnRow = m_dsiResultSet.moveToNextRow();
        }
        catch (ErrorException e)
        {
            throw convert(e);
        }
        // m_row counts only successful moves; after three rows it is 3, and a fourth next that
        // returns false leaves it at 3.
        m_row = m_isOnRow ? m_row + 1 : m_row;
        return m_isOnRow;
    }

    @Override
    public synchronized void close()
    {
        // The guard makes close idempotent, so the DSI result set is closed at most once.
        if (m_isOpen)
        {
            m_isOpen = false;
            // Clearing the row flag means no getter can read data after close, even one that gets
            // past checkIfOpen.
            m_isOnRow = false;
            m_dsiResultSet.close();
        }
    }

    @Override
    public boolean isClosed()
    {
        // Does not call checkIfOpen, so it still answers after close.
        return !m_isOpen;
    }

    @Override
    public boolean wasNull() throws SQLException
    {
        // Requires an open set; the answer refers to the last getter call made before it.
        checkIfOpen();
        return m_wasNull;
    }

    @Override
    public int findColumn(String label) throws SQLException
    {
        checkIfOpen();
        // A null label gets the invalid-name error rather than a failure inside the map lookup;
        // "NAME" and "name" both find column 2 when the second label is "Name".
        final Integer column = null == label ? null : m_columnNameMap.get(label.toLowerCase(Locale.ROOT));
        if (null == column)
        {
            throw error(JDBCMessageKey.INVALID_COLUMN_NAME);
        }
        return column;
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkIfOpen();
        // A new metadata object each call, over the same column list, logger and listener.
        return new SResultSetMetaData(m_columns, m_logger, m_warningListener);
    }

    @Override
    public Statement getStatement() throws SQLException
    {
        checkIfOpen();
        // Null for the result set of an array.
        return m_parentStatement;
    }

    @Override
    public synchronized SQLWarning getWarnings() throws SQLException
    {
        checkIfOpen();
        // Returns the head of the chain without clearing it; clearWarnings empties it.
        return m_warnings;
    }

    @Override
    public synchronized void clearWarnings() throws SQLException
    {
        checkIfOpen();
        m_warnings = null;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException
    {
        checkIfOpen();
        // The value is kept only for getFetchSize and is not passed to the DSI result set here.
        m_fetchSize = rows;
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        checkIfOpen();
        return m_fetchSize;
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException
    {
        checkIfOpen();
        // Only FETCH_FORWARD is accepted, and since that is the only direction, nothing needs
        // storing; any other constant throws unsupported.
        if (FETCH_FORWARD != direction)
        {
            throw unsupported();
        }
    }

    /**
     * Fixed answers: the cursor only moves forward, rows are read-only and cursors are reported as
     * held over commit.
     */
    @Override
    public int getFetchDirection() throws SQLException { checkIfOpen(); return FETCH_FORWARD; }
    @Override
    public int getType() throws SQLException { checkIfOpen(); return TYPE_FORWARD_ONLY; }
    @Override
    public int getConcurrency() throws SQLException { checkIfOpen(); return CONCUR_READ_ONLY; }
    @Override
    public int getHoldability() throws SQLException { checkIfOpen(); return HOLD_CURSORS_OVER_COMMIT; }
    /**
     * Always false because no row can be updated, inserted or deleted through this class.
     */
    @Override
    public boolean rowUpdated() throws SQLException { checkIfOpen(); return false; }
    @Override
    public boolean rowInserted() throws SQLException { checkIfOpen(); return false; }
    @Override
    public boolean rowDeleted() throws SQLException { checkIfOpen(); return false; }
    /**
     * Both wrapper methods delegate to WrapperUtilities with this result set as the object to test
     * or unwrap.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException { return WrapperUtilities.unwrap(iface, this); }
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return WrapperUtilities.isWrapperFor(iface, this); }

    @Override
    public String getString(int column) throws SQLException { return value(column, DataWrapper::getVarChar); }
    /**
     * Uses the same getVarChar conversion as getString, so national and plain strings read
     * identically.
     */
    @Override
    public String getNString(int column) throws SQLException { return value(column, DataWrapper::getVarChar); }
    /**
     * For the primitive getters the caller tells a NULL column apart only by calling wasNull right
     * afterwards.
     */
    @Override
    public boolean getBoolean(int column) throws SQLException { return value(column, DataWrapper::getBoolean); }
    @Override
    public byte getByte(int column) throws SQLException { return value(column, DataWrapper::getByte); }
    @Override
    public short getShort(int column) throws SQLException { return value(column, DataWrapper::getShort); }
    @Override
    public int getInt(int column) throws SQLException { return value(column, DataWrapper::getInt); }
    @Override
    public long getLong(int column) throws SQLException { return value(column, DataWrapper::getLong); }
    @Override
    public float getFloat(int column) throws SQLException { return value(column, DataWrapper::getFloat); }
    @Override
    public double getDouble(int column) throws SQLException { return value(column, DataWrapper::getDouble); }
    @Override
    public BigDecimal getBigDecimal(int column) throws SQLException { return value(column, DataWrapper::getBigDecimal); }
    /**
     * The byte array comes straight from DataWrapper.getBytes; getBinaryStream builds on it.
     */
    @Override
    public byte[] getBytes(int column) throws SQLException { return value(column, DataWrapper::getBytes); }
    @Override
    public Date getDate(int column) throws SQLException { return value(column, DataWrapper::getDate); }
    @Override
    public Time getTime(int column) throws SQLException { return value(column, DataWrapper::getTime); }
    @Override
    public Timestamp getTimestamp(int column) throws SQLException { return value(column, DataWrapper::getTimestamp); }
    /**
     * Array is special-cased because CONVERSIONS has no Array entry and the raw IArray must pass
     * through createArray; other types go through convert, so getObject(1, LocalDate.class) reads
     * getDate and then calls toLocalDate.
     */
    @Override
    public <T> T getObject(int column, Class<T> type) throws SQLException { return Array.class == type ? type.cast(getArray(column)) : value(column, w -> convert(w, type)); }

    @Override
    public Object getObject(int column) throws SQLException
    {
        final Object value = value(column, DataWrapper::getObject);
        // Array values are wrapped by createArray; every other value is returned as
        // DataWrapper.getObject produced it.
        return value instanceof IArray ? createArray((IArray) value) : value;
    }

    @Override
    public Array getArray(int column) throws SQLException
    {
        final IArray array = value(column, DataWrapper::getArray);
        // A NULL array stays null and never reaches createArray.
        return null == array ? null : createArray(array);
    }

    @Override
    @SuppressWarnings("deprecation")
    public BigDecimal getBigDecimal(int column, int scale) throws SQLException
    {
        final BigDecimal value = getBigDecimal(column);
        // HALF_UP rounds 2.345 at scale 2 to 2.35 and 2.344 to 2.34; a larger scale pads, so 2.5
        // at scale 3 becomes 2.500.
        return null == value ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }

    @Override
    public InputStream getBinaryStream(int column) throws SQLException
    {
        // The whole value is read into memory first; the stream then reads from that array.
        final byte[] value = getBytes(column);
        return null == value ? null : new ByteArrayInputStream(value);
    }

    @Override
    public Reader getCharacterStream(int column) throws SQLException
    {
        // Like getBinaryStream, the full string is read before the reader is built.
        final String value = getString(column);
        return null == value ? null : new StringReader(value);
    }

    /**
     * Every label getter resolves the label through findColumn first, so an unknown label fails
     * before any data is read, and a closed set fails in findColumn's own check.
     */
    @Override
    public String getString(String label) throws SQLException { return getString(findColumn(label)); }
    @Override
    public String getNString(String label) throws SQLException { return getNString(findColumn(label)); }
    @Override
    public boolean getBoolean(String label) throws SQLException { return getBoolean(findColumn(label)); }
    @Override
    public byte getByte(String label) throws SQLException { return getByte(findColumn(label)); }
    @Override
    public short getShort(String label) throws SQLException { return getShort(findColumn(label)); }
    @Override
    public int getInt(String label) throws SQLException { return getInt(findColumn(label)); }
    @Override
    public long getLong(String label) throws SQLException { return getLong(findColumn(label)); }
    @Override
    public float getFloat(String label) throws SQLException { return getFloat(findColumn(label)); }
    @Override
    public double getDouble(String label) throws SQLException { return getDouble(findColumn(label)); }
    @Override
    public BigDecimal getBigDecimal(String label) throws SQLException { return getBigDecimal(findColumn(label)); }
    /**
     * Keeps the deprecated scaled form working by resolving the label and reusing the index
     * version with its HALF_UP rounding.
     */
    @Override
    @SuppressWarnings("deprecation")
    public BigDecimal getBigDecimal(String label, int scale) throws SQLException { return getBigDecimal(findColumn(label), scale); }
    @Override
    public byte[] getBytes(String label) throws SQLException { return getBytes(findColumn(label)); }
    @Override
    public Date getDate(String label) throws SQLException { return getDate(findColumn(label)); }
    @Override
    public Time getTime(String label) throws SQLException { return getTime(findColumn(label)); }
    @Override
    public Timestamp getTimestamp(String label) throws SQLException { return getTimestamp(findColumn(label)); }
    @Override
    public Object getObject(String label) throws SQLException { return getObject(findColumn(label)); }
    /**
     * The typed form resolves the label and then follows the index version, including its Array
     * special case.
     */
    @Override
    public <T> T getObject(String label, Class<T> type) throws SQLException { return getObject(findColumn(label), type); }
    @Override
    public Array getArray(String label) throws SQLException { return getArray(findColumn(label)); }
    @Override
    public InputStream getBinaryStream(String label) throws SQLException { return getBinaryStream(findColumn(label)); }
    @Override
    public Reader getCharacterStream(String label) throws SQLException { return getCharacterStream(findColumn(label)); }

    /**
     * From here on every method throws the exception from ExceptionConverter.unsupported, without
     * checking whether the set is open.
     */
    public void cancelRowUpdates() throws SQLException { throw unsupported(); }
    public void deleteRow() throws SQLException { throw unsupported(); }
    public InputStream getAsciiStream(String a) throws SQLException { throw unsupported(); }
    public InputStream getAsciiStream(int a) throws SQLException { throw unsupported(); }
    public Blob getBlob(String a) throws SQLException { throw unsupported(); }
    public Blob getBlob(int a) throws SQLException { throw unsupported(); }
    public Clob getClob(String a) throws SQLException { throw unsupported(); }
    public Clob getClob(int a) throws SQLException { throw unsupported(); }
    public String getCursorName() throws SQLException { throw unsupported(); }
    /**
     * The Calendar variants throw, although the plain getDate, getTime and getTimestamp forms
     * work.
     */
    public Date getDate(String a, Calendar b) throws SQLException { throw unsupported(); }
    public Date getDate(int a, Calendar b) throws SQLException { throw unsupported(); }
    public Reader getNCharacterStream(String a) throws SQLException { throw unsupported(); }
    public Reader getNCharacterStream(int a) throws SQLException { throw unsupported(); }
    public NClob getNClob(String a) throws SQLException { throw unsupported(); }
    public NClob getNClob(int a) throws SQLException { throw unsupported(); }
    public Object getObject(String a, Map<String, Class<?>> b) throws SQLException { throw unsupported(); }
    public Object getObject(int a, Map<String, Class<?>> b) throws SQLException { throw unsupported(); }
    public Ref getRef(String a) throws SQLException { throw unsupported(); }
    public Ref getRef(int a) throws SQLException { throw unsupported(); }
    public RowId getRowId(String a) throws SQLException { throw unsupported(); }
    public RowId getRowId(int a) throws SQLException { throw unsupported(); }
    public SQLXML getSQLXML(String a) throws SQLException { throw unsupported(); }
    public SQLXML getSQLXML(int a) throws SQLException { throw unsupported(); }
    public Time getTime(String a, Calendar b) throws SQLException { throw unsupported(); }
    public Time getTime(int a, Calendar b) throws SQLException { throw unsupported(); }
    public Timestamp getTimestamp(String a, Calendar b) throws SQLException { throw unsupported(); }
    public Timestamp getTimestamp(int a, Calendar b) throws SQLException { throw unsupported(); }
    public URL getURL(String a) throws SQLException { throw unsupported(); }
    public URL getURL(int a) throws SQLException { throw unsupported(); }
    public InputStream getUnicodeStream(String a) throws SQLException { throw unsupported(); }
    public InputStream getUnicodeStream(int a) throws SQLException { throw unsupported(); }
    public void insertRow() throws SQLException { throw unsupported(); }
    /**
     * Cursor moves other than next, such as to the insert row, are not available, in line with
     * TYPE_FORWARD_ONLY and CONCUR_READ_ONLY above.
     */
    public void moveToCurrentRow() throws SQLException { throw unsupported(); }
    public void moveToInsertRow() throws SQLException { throw unsupported(); }
    public void refreshRow() throws SQLException { throw unsupported(); }
    /**
     * All update methods throw, matching CONCUR_READ_ONLY and the false answers of rowUpdated,
     * rowInserted and rowDeleted.
     */
    public void updateArray(String a, Array b) throws SQLException { throw unsupported(); }
    public void updateArray(int a, Array b) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String a, InputStream b, int c) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(String a, InputStream b) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int a, InputStream b, int c) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void updateAsciiStream(int a, InputStream b) throws SQLException { throw unsupported(); }
    public void updateBigDecimal(String a, BigDecimal b) throws SQLException { throw unsupported(); }
    public void updateBigDecimal(int a, BigDecimal b) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String a, InputStream b, int c) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(String a, InputStream b) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int a, InputStream b, int c) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void updateBinaryStream(int a, InputStream b) throws SQLException { throw unsupported(); }
    public void updateBlob(String a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void updateBlob(String a, InputStream b) throws SQLException { throw unsupported(); }
    public void updateBlob(String a, Blob b) throws SQLException { throw unsupported(); }
    public void updateBlob(int a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void updateBlob(int a, InputStream b) throws SQLException { throw unsupported(); }
    public void updateBlob(int a, Blob b) throws SQLException { throw unsupported(); }
    public void updateBoolean(String a, boolean b) throws SQLException { throw unsupported(); }
    public void updateBoolean(int a, boolean b) throws SQLException { throw unsupported(); }
    public void updateByte(String a, byte b) throws SQLException { throw unsupported(); }
    public void updateByte(int a, byte b) throws SQLException { throw unsupported(); }
    public void updateBytes(String a, byte[] b) throws SQLException { throw unsupported(); }
    public void updateBytes(int a, byte[] b) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String a, Reader b, int c) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(String a, Reader b) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int a, Reader b, int c) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void updateCharacterStream(int a, Reader b) throws SQLException { throw unsupported(); }
    public void updateClob(String a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void updateClob(String a, Reader b) throws SQLException { throw unsupported(); }
    public void updateClob(String a, Clob b) throws SQLException { throw unsupported(); }
    public void updateClob(int a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void updateClob(int a, Reader b) throws SQLException { throw unsupported(); }
    public void updateClob(int a, Clob b) throws SQLException { throw unsupported(); }
    public void updateDate(String a, Date b) throws SQLException { throw unsupported(); }
    public void updateDate(int a, Date b) throws SQLException { throw unsupported(); }
    public void updateDouble(String a, double b) throws SQLException { throw unsupported(); }
    public void updateDouble(int a, double b) throws SQLException { throw unsupported(); }
    public void updateFloat(String a, float b) throws SQLException { throw unsupported(); }
    public void updateFloat(int a, float b) throws SQLException { throw unsupported(); }
    public void updateInt(String a, int b) throws SQLException { throw unsupported(); }
    public void updateInt(int a, int b) throws SQLException { throw unsupported(); }
    public void updateLong(String a, long b) throws SQLException { throw unsupported(); }
    public void updateLong(int a, long b) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(String a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(String a, Reader b) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(int a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void updateNCharacterStream(int a, Reader b) throws SQLException { throw unsupported(); }
    public void updateNClob(String a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void updateNClob(String a, Reader b) throws SQLException { throw unsupported(); }
    public void updateNClob(String a, NClob b) throws SQLException { throw unsupported(); }
    public void updateNClob(int a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void updateNClob(int a, Reader b) throws SQLException { throw unsupported(); }
    public void updateNClob(int a, NClob b) throws SQLException { throw unsupported(); }
    public void updateNString(String a, String b) throws SQLException { throw unsupported(); }
    public void updateNString(int a, String b) throws SQLException { throw unsupported(); }
    public void updateNull(String a) throws SQLException { throw unsupported(); }
    public void updateNull(int a) throws SQLException { throw unsupported(); }
    public void updateObject(String a, Object b, int c) throws SQLException { throw unsupported(); }
    public void updateObject(String a, Object b) throws SQLException { throw unsupported(); }
    public void updateObject(int a, Object b, int c) throws SQLException { throw unsupported(); }
    public void updateObject(int a, Object b) throws SQLException { throw unsupported(); }
    public void updateRef(String a, Ref b) throws SQLException { throw unsupported(); }
    public void updateRef(int a, Ref b) throws SQLException { throw unsupported(); }
    public void updateRow() throws SQLException { throw unsupported(); }
    public void updateRowId(String a, RowId b) throws SQLException { throw unsupported(); }
    public void updateRowId(int a, RowId b) throws SQLException { throw unsupported(); }
    public void updateSQLXML(String a, SQLXML b) throws SQLException { throw unsupported(); }
    public void updateSQLXML(int a, SQLXML b) throws SQLException { throw unsupported(); }
    public void updateShort(String a, short b) throws SQLException { throw unsupported(); }
    public void updateShort(int a, short b) throws SQLException { throw unsupported(); }
    public void updateString(String a, String b) throws SQLException { throw unsupported(); }
    public void updateString(int a, String b) throws SQLException { throw unsupported(); }
    public void updateTime(String a, Time b) throws SQLException { throw unsupported(); }
    public void updateTime(int a, Time b) throws SQLException { throw unsupported(); }
    public void updateTimestamp(String a, Timestamp b) throws SQLException { throw unsupported(); }
    public void updateTimestamp(int a, Timestamp b) throws SQLException { throw unsupported(); }
}
