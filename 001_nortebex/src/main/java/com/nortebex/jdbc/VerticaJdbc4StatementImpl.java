/*
 * Gives the driver its own JDBC 4 statement class with no added behaviour, passing the DSI
 * statement, owning connection and concurrency to the superclass.
 */
package com.nortebex.jdbc;

import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.jdbc.jdbc4.S4Connection;
import com.nortebex.jdbc.jdbc4.S4Statement;

/**
 * The driver's JDBC 4 statement.
 */
public class VerticaJdbc4StatementImpl extends S4Statement
{
    public VerticaJdbc4StatementImpl(IStatement statement, S4Connection connection, int concurrency)
    {
        super(statement, connection, concurrency);
    }
}
