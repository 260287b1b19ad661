/*
 * Gives the driver its own JDBC 4.2 statement class with no added behaviour, passing the DSI
 * statement, owning connection and concurrency to the superclass.
 */
package com.nortebex.jdbc;

import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.jdbc.jdbc42.S42Connection;
import com.nortebex.jdbc.jdbc42.S42Statement;

/**
 * The driver's JDBC 4.2 statement.
 */
public class VerticaJdbc42StatementImpl extends S42Statement
{
    public VerticaJdbc42StatementImpl(IStatement statement, S42Connection connection, int concurrency)
    {
        super(statement, connection, concurrency);
    }
}
