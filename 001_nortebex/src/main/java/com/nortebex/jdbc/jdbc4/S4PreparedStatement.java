/*
 * Supplies the JDBC 4 objects for a prepared statement: its result sets, result-set metadata and
 * parameter metadata, while execution stays with the base classes.
 */
package com.nortebex.jdbc.jdbc4;

import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.jdbc.common.SPreparedStatement;
import com.nortebex.jdbc.common.SResultSetMetaData;
import com.nortebex.utilities.JDBCVersion;

import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The JDBC 4 PreparedStatement.
 */
public class S4PreparedStatement extends SPreparedStatement
{
    public S4PreparedStatement(String sql, IStatement statement, SConnection connection, int concurrency) throws SQLException
    {
        super(sql, statement, connection, concurrency);
        // Assigned after super returns, so code run by the base constructors sees no version yet.
        m_jdbcVersion = JDBCVersion.JDBC4;
    }

    @Override
    protected ResultSet createResultSet(IResultSet internalResultSet, boolean updatable, int fetchSize) throws SQLException
    {
        // The updatable flag chooses between the two forward-only result set classes.
        final ResultSet resultSet = updatable ? new S4UpdatableForwardResultSet(this, internalResultSet, getLogger())
            : new S4ForwardResultSet(this, internalResultSet, getLogger());
        // The statement's fetch size is applied to the new result set before it is returned.
        resultSet.setFetchSize(fetchSize);
        return resultSet;
    }

    @Override
    protected SResultSetMetaData createResultSetMetaData(IResultSet internalResultSet)
    {
        // No select columns means no result-set metadata: null is returned instead of an empty
        // description.
        return null == internalResultSet.getSelectColumns() ? null
            : new S4ResultSetMetaData(internalResultSet.getSelectColumns(), getLogger(), getWarningListener());
    }

    @Override
    public synchronized ParameterMetaData getParameterMetaData() throws SQLException
    {
        checkIfOpen();
        // Built once from the parameter list and reused on later calls while it stays set.
        if (null == getOpenParamMetaData())
        {
            setOpenParamMetaData(new S4ParameterMetaData(getParameterMetadataList(), getLogger(), getWarningListener()));
        }
        return getOpenParamMetaData();
    }
}
