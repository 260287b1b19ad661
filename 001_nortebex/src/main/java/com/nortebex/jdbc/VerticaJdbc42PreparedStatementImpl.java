/*
 * Gives the driver its own JDBC 4.2 prepared statement class with no added behaviour; the SQL
 * text, DSI statement, owning connection and ResultSet concurrency all go to the superclass
 * unchanged.
 */
package com.nortebex.jdbc;

import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.jdbc.jdbc42.S42Connection;
import com.nortebex.jdbc.jdbc42.S42PreparedStatement;

import java.sql.SQLException;

/**
 * The driver's JDBC 4.2 prepared statement.
 */
public class VerticaJdbc42PreparedStatementImpl extends S42PreparedStatement
{
    public VerticaJdbc42PreparedStatementImpl(String sql, IStatement statement, S42Connection connection, int concurrency)
        throws SQLException
    {
        super(sql, statement, connection, concurrency);
    }
}
