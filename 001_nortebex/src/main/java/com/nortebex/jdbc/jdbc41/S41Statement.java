/*
 * Builds as an S4Statement and then replaces the JDBC 4 version tag set there with JDBC 4.1.
 */
package com.nortebex.jdbc.jdbc41;

import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.jdbc.jdbc4.S4Statement;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.utilities.JDBCVersion;

/**
 * The JDBC 4.1 Statement.
 */
public class S41Statement extends S4Statement
{
    public S41Statement(IStatement statement, SConnection connection, int concurrency)
    {
        super(statement, connection, concurrency);
        m_jdbcVersion = JDBCVersion.JDBC41;
    }
}
