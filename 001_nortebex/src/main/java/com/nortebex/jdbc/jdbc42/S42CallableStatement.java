/*
 * Builds as an S41CallableStatement from the same SQL, statement, connection and concurrency. It
 * then replaces the inherited version tag with JDBC 4.2.
 */
package com.nortebex.jdbc.jdbc42;

import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.jdbc.jdbc41.S41CallableStatement;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.utilities.JDBCVersion;

import java.sql.SQLException;

/**
 * The JDBC 4.2 CallableStatement.
 */
public class S42CallableStatement extends S41CallableStatement
{
    public S42CallableStatement(String sql, IStatement statement, SConnection connection, int concurrency) throws SQLException
    {
        super(sql, statement, connection, concurrency);
        m_jdbcVersion = JDBCVersion.JDBC42;
    }
}
