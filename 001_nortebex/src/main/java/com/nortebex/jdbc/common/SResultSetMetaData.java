/*
 * Answers JDBC column questions from a fixed list of DSI column descriptions, where JDBC column n
 * is list element n-1. Almost every per-column method first passes its argument through column(),
 * which throws for an out-of-range number, then reads the IColumn or its type metadata. A few
 * methods answer fixed values and call column() only for its check. getColumnClassName chains
 * getColumnType into the static getClassName table, so the class name always follows the reported
 * type code.
 */
package com.nortebex.jdbc.common;

import com.nortebex.dsi.dataengine.interfaces.IColumn;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.exceptions.JDBCMessageKey;
import com.nortebex.jdbc.common.utilities.WrapperUtilities;
import com.nortebex.support.ILogger;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.exceptions.ExceptionType;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * Describes the columns of a result set from their DSI descriptions.
 */
public class SResultSetMetaData implements ResultSetMetaData
{
    /**
     * The list passed to the constructor, kept by reference and never copied here, so the column
     * count and every answer follow any later change to it.
     */
    private final List<? extends IColumn> m_columns;

    /**
     * Passed to the exception converter when column() rejects an index.
     */
    private final IWarningListener m_warningListener;

    public SResultSetMetaData(List<? extends IColumn> columns, ILogger logger, IWarningListener warningListener)
    {
        m_columns = columns;
        m_warningListener = warningListener;
    }

    private IColumn column(int column) throws SQLException
    {
        // Rejects numbers outside 1..size: with three columns, 0 and 4 throw INVALID_COLUMN_INDEX
        // while 3 reads element 2; with an empty list every number throws.
        if (column < 1 || column > m_columns.size())
        {
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_COLUMN_INDEX, m_warningListener,
                ExceptionType.DEFAULT);
        }
        return m_columns.get(column - 1);
    }

    /**
     * @return the name of the Java class that getObject gives for values of a java.sql.Types code.
     */
    static String getClassName(int sqlType)
    {
        // Every integer width, TINYINT through BIGINT, maps to Long and every floating type to
        // Double; any code not listed, such as VARCHAR or CLOB, falls to String. Example:
        // Types.SMALLINT gives java.lang.Long, and the binary types give the class name of byte[],
        // which is [B.
        switch (sqlType)
        {
            case Types.BOOLEAN: case Types.BIT: return Boolean.class.getName();
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: return Long.class.getName();
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE: return Double.class.getName();
            case Types.NUMERIC: case Types.DECIMAL: return java.math.BigDecimal.class.getName();
            case Types.DATE: return java.sql.Date.class.getName();
            case Types.TIME: return java.sql.Time.class.getName();
            case Types.TIMESTAMP: return java.sql.Timestamp.class.getName();
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return byte[].class.getName();
            case Types.ARRAY: return java.sql.Array.class.getName();
            default: return String.class.getName();
        }
    }

    /**
     * Needs no index check and gives 0 for an empty list.
     */
    @Override
    public int getColumnCount() { return m_columns.size(); }
    @Override
    public boolean isAutoIncrement(int column) throws SQLException { return column(column).isAutoIncrement(); }
    @Override
    public boolean isCaseSensitive(int column) throws SQLException { return column(column).isCaseSensitive(); }
    /**
     * The index check runs only for its exception; every valid column is reported searchable.
     */
    @Override
    public boolean isSearchable(int column) throws SQLException { column(column); return true; }
    @Override
    public boolean isCurrency(int column) throws SQLException { column(column); return false; }
    /**
     * The DSI nullability value is returned unchanged, with no mapping applied here.
     */
    @Override
    public int isNullable(int column) throws SQLException { return column(column).getNullable(); }
    @Override
    public boolean isSigned(int column) throws SQLException { return column(column).getTypeMetadata().isSigned(); }
    @Override
    public int getColumnDisplaySize(int column) throws SQLException { return column(column).getDisplaySize(); }
    @Override
    public String getColumnLabel(int column) throws SQLException { return column(column).getLabel(); }
    @Override
    public String getColumnName(int column) throws SQLException { return column(column).getName(); }
    @Override
    public String getSchemaName(int column) throws SQLException { return column(column).getSchemaName(); }
    @Override
    public int getPrecision(int column) throws SQLException { return column(column).getTypeMetadata().getPrecision(); }
    @Override
    public int getScale(int column) throws SQLException { return column(column).getTypeMetadata().getScale(); }
    @Override
    public String getTableName(int column) throws SQLException { return column(column).getTableName(); }
    @Override
    public String getCatalogName(int column) throws SQLException { return column(column).getCatalogName(); }
    @Override
    public int getColumnType(int column) throws SQLException { return column(column).getTypeMetadata().getType(); }
    @Override
    public String getColumnTypeName(int column) throws SQLException { return column(column).getTypeMetadata().getTypeName(); }
    /**
     * The three writability answers are fixed for every column: not read-only, writable, but not
     * definitely writable.
     */
    @Override
    public boolean isReadOnly(int column) throws SQLException { column(column); return false; }
    @Override
    public boolean isWritable(int column) throws SQLException { column(column); return true; }
    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException { column(column); return false; }
    /**
     * Goes through getColumnType, so a bad index fails there with the same error before the table
     * is consulted.
     */
    @Override
    public String getColumnClassName(int column) throws SQLException { return getClassName(getColumnType(column)); }
    /**
     * Both wrapper methods test only this object, so unwrap succeeds for ResultSetMetaData or this
     * class and throws otherwise.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException { return WrapperUtilities.unwrap(iface, this); }
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return WrapperUtilities.isWrapperFor(iface, this); }
}
