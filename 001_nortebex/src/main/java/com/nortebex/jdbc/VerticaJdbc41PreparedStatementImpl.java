/*
 * Builds the driver's JDBC 4.1 prepared statement, handing the SQL text, DSI statement, owning
 * connection and concurrency straight to S41PreparedStatement.
 */
package com.nortebex.jdbc;

import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.jdbc.jdbc41.S41Connection;
import com.nortebex.jdbc.jdbc41.S41PreparedStatement;

import java.sql.SQLException;

/**
 * The driver's JDBC 4.1 prepared statement.
 */
public class VerticaJdbc41PreparedStatementImpl extends S41PreparedStatement
{
    public VerticaJdbc41PreparedStatementImpl(String sql, IStatement statement, S41Connection connection, int concurrency)
        throws SQLException
    {
        super(sql, statement, connection, concurrency);
    }
}
