/*
 * Builds as an S41PreparedStatement from the same SQL, statement, connection and concurrency. It
 * then replaces the inherited version tag with JDBC 4.2.
 */
package com.nortebex.jdbc.jdbc42;

import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.jdbc.jdbc41.S41PreparedStatement;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.utilities.JDBCVersion;

import java.sql.SQLException;

/**
 * The JDBC 4.2 PreparedStatement.
 */
public class S42PreparedStatement extends S41PreparedStatement
{
    public S42PreparedStatement(String sql, IStatement statement, SConnection connection, int concurrency) throws SQLException
    {
        super(sql, statement, connection, concurrency);
        m_jdbcVersion = JDBCVersion.JDBC42;
    }
}
