/*
 * Builds a statement that overwrites the base class's version tag with JDBC 4 after the base
 * constructor has run. It wraps each internal result set in a forward-only result set, updatable
 * or not, and sets the requested fetch size on it.
 */
package com.nortebex.jdbc.jdbc4;

import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.jdbc.common.SStatement;
import com.nortebex.utilities.JDBCVersion;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The JDBC 4 Statement.
 */
public class S4Statement extends SStatement
{
    public S4Statement(IStatement statement, SConnection connection, int concurrency)
    {
        super(statement, connection, concurrency);
        // This runs after super() returns, so the version subclasses write in their own
        // constructors replaces this one.
        m_jdbcVersion = JDBCVersion.JDBC4;
    }

    @Override
    protected ResultSet createResultSet(IResultSet internalResultSet, boolean updatable, int fetchSize) throws SQLException
    {
        final ResultSet resultSet = updatable ? new S4UpdatableForwardResultSet(this, internalResultSet, getLogger())
            : new S4ForwardResultSet(this, internalResultSet, getLogger());
        resultSet.setFetchSize(fetchSize);
        return resultSet;
    }
}
