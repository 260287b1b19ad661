/*
 * Builds as an S41Statement and then replaces the JDBC 4.1 version tag set there with JDBC 4.2.
 */
package com.nortebex.jdbc.jdbc42;

import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.jdbc.jdbc41.S41Statement;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.utilities.JDBCVersion;

/**
 * The JDBC 4.2 Statement.
 */
public class S42Statement extends S41Statement
{
    public S42Statement(IStatement statement, SConnection connection, int concurrency)
    {
        super(statement, connection, concurrency);
        m_jdbcVersion = JDBCVersion.JDBC42;
    }
}
