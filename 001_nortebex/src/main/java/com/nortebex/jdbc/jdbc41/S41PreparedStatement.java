/*
 * Builds as an S4PreparedStatement from the same SQL, statement, connection and concurrency. It
 * then replaces the inherited version tag with JDBC 4.1.
 */
package com.nortebex.jdbc.jdbc41;

import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.jdbc.jdbc4.S4PreparedStatement;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.utilities.JDBCVersion;

import java.sql.SQLException;

/**
 * The JDBC 4.1 PreparedStatement.
 */
public class S41PreparedStatement extends S4PreparedStatement
{
    public S41PreparedStatement(String sql, IStatement statement, SConnection connection, int concurrency) throws SQLException
    {
        super(sql, statement, connection, concurrency);
        m_jdbcVersion = JDBCVersion.JDBC41;
    }
}
