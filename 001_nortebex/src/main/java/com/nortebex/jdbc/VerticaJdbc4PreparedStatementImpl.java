/*
 * Gives the driver its own JDBC 4 prepared statement class with no added behaviour; the SQL text,
 * DSI statement, owning connection and ResultSet concurrency all go to the superclass unchanged.
 */
package com.nortebex.jdbc;

import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.jdbc.jdbc4.S4Connection;
import com.nortebex.jdbc.jdbc4.S4PreparedStatement;

import java.sql.SQLException;

/**
 * The driver's JDBC 4 prepared statement.
 */
public class VerticaJdbc4PreparedStatementImpl extends S4PreparedStatement
{
    public VerticaJdbc4PreparedStatementImpl(String sql, IStatement statement, S4Connection connection, int concurrency)
        throws SQLException
    {
        super(sql, statement, connection, concurrency);
    }
}
