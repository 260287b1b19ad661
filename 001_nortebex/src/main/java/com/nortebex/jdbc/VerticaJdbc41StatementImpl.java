/*
 * Builds the driver's JDBC 4.1 statement from a DSI statement, its connection and its concurrency,
 * adding nothing to S41Statement.
 */
package com.nortebex.jdbc;

import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.jdbc.jdbc41.S41Connection;
import com.nortebex.jdbc.jdbc41.S41Statement;

/**
 * The driver's JDBC 4.1 statement.
 */
public class VerticaJdbc41StatementImpl extends S41Statement
{
    public VerticaJdbc41StatementImpl(IStatement statement, S41Connection connection, int concurrency)
    {
        super(statement, connection, concurrency);
    }
}
