/*
 * Answers JDBC parameter metadata queries from a list of DSI ParameterMetadata kept in parameter
 * order. Every per-index method goes through one bounds check that maps the 1-based JDBC index to
 * the 0-based list, then reads the entry or its type metadata. The class name is derived from the
 * type code through SResultSetMetaData, so parameters and result columns report class names the
 * same way.
 */
package com.nortebex.jdbc.common;

import com.nortebex.dsi.dataengine.utilities.ParameterMetadata;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.exceptions.JDBCMessageKey;
import com.nortebex.jdbc.common.utilities.WrapperUtilities;
import com.nortebex.support.ILogger;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.exceptions.ExceptionType;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * Describes the parameters of a prepared statement from their DSI descriptions.
 */
public class SParameterMetaData implements ParameterMetaData
{
    /**
     * Entry 0 describes parameter 1; the list size is the parameter count.
     */
    private final List<ParameterMetadata> m_parameters;

    /**
     * Handed to the exception converter when an index is rejected.
     */
    private final IWarningListener m_warningListener;

    public SParameterMetaData(List<ParameterMetadata> parameters, ILogger logger, IWarningListener warningListener)
    {
        m_parameters = parameters;
        m_warningListener = warningListener;
    }

    private ParameterMetadata parameter(int index) throws SQLException
    {
        // Valid indexes run from 1 to the size: with 3 parameters, 0 and 4 fail with
        // INVALID_PARAMETER_INDEX, and with none every index fails.
        if (index < 1 || index > m_parameters.size())
        {
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_PARAMETER_INDEX, m_warningListener,
                ExceptionType.DEFAULT);
        }
        // JDBC indexes are 1-based, so parameter 2 is list entry 1.
        return m_parameters.get(index - 1);
    }

    @Override
    public int getParameterCount() { return m_parameters.size(); }
    @Override
    public int isNullable(int index) throws SQLException { return parameter(index).getNullable(); }
    @Override
    public boolean isSigned(int index) throws SQLException { return parameter(index).getTypeMetadata().isSigned(); }
    @Override
    public int getPrecision(int index) throws SQLException { return parameter(index).getTypeMetadata().getPrecision(); }
    @Override
    public int getScale(int index) throws SQLException { return parameter(index).getTypeMetadata().getScale(); }
    @Override
    public int getParameterType(int index) throws SQLException { return parameter(index).getTypeMetadata().getType(); }
    @Override
    public String getParameterTypeName(int index) throws SQLException { return parameter(index).getTypeMetadata().getTypeName(); }
    /**
     * Derived from the type code instead of being stored, so it always follows what
     * getParameterType reports; an invalid index fails inside that call first.
     */
    @Override
    public String getParameterClassName(int index) throws SQLException { return SResultSetMetaData.getClassName(getParameterType(index)); }
    @Override
    public int getParameterMode(int index) throws SQLException { return parameter(index).getMode(); }
    /**
     * Both wrapper methods delegate to WrapperUtilities with this object as the one to test or
     * unwrap.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException { return WrapperUtilities.unwrap(iface, this); }
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return WrapperUtilities.isWrapperFor(iface, this); }
}
